package eu.obvelia.callfromhome.ui.dialer

/**
 * A contact chosen in the system picker, or restored from a recent entry: the number as the
 * contact holds it, its display name and its thumbnail bytes, when it has them.
 */
data class PickedContact(
    val number: String,
    val name: String?,
    val photoBytes: ByteArray?,
)
