/*
 * Route strings for the navigation graph; profileEdit fills the {id} placeholder.
 */
package eu.obvelia.callfromhome.ui

object Routes {
    const val DIALER = "dialer"
    const val PROFILES = "profiles"
    const val PROFILE_EDIT = "profile/{id}"
    const val NEW_PROFILE_TOKEN = "new"

    fun profileEdit(id: String) = "profile/$id"
}
