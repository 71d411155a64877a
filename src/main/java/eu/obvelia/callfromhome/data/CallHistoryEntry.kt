/*
 * Holds one number with its call time and optional contact name and photo.
 */
package eu.obvelia.callfromhome.data

data class CallHistoryEntry(
    val number: String,
    val timestamp: Long,
    val contactName: String? = null,
    val contactPhotoBase64: String? = null,
)
