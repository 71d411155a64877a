/*
 * Holds a named set of login credentials and an API URL, keyed by id.
 */
package eu.obvelia.callfromhome.data

data class Profile(
    val id: String,
    val name: String,
    val username: String,
    val password: String,
    val apiUrl: String,
)
