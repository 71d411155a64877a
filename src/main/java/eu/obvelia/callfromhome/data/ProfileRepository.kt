/*
 * Stores the call profiles and the id of the default profile in a private shared-preferences file,
 * and exposes both as state flows that the screens collect. The whole profile list is kept as one
 * JSON array string, and every change goes through the private save, which rewrites the whole
 * array before it replaces the flow's value. The default id is a separate key, which delete clears
 * when its profile is removed.
 */
package eu.obvelia.callfromhome.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ProfileRepository(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * Loaded once at construction; after that, only save, delete and setDefault change the flows.
     */
    private val _profiles = MutableStateFlow(loadAll())
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()

    /**
     * Null until a default is set or after it is cleared; setDefault stores any id it is given
     * without checking that a profile has it.
     */
    private val _defaultId = MutableStateFlow(prefs.getString(KEY_DEFAULT, null))
    val defaultId: StateFlow<String?> = _defaultId.asStateFlow()

    fun get(id: String): Profile? = _profiles.value.find { it.id == id }

    /** Replaces the profile with the same id in place, or adds it at the end. */
    fun save(profile: Profile) {
        val current = _profiles.value
        save(
            if (current.any { it.id == profile.id }) current.map { if (it.id == profile.id) profile else it }
            else current + profile
        )
    }

    fun delete(id: String) {
        save(_profiles.value.filter { it.id != id })
        if (_defaultId.value == id) setDefault(null)
    }

    fun setDefault(id: String?) {
        prefs.edit().putString(KEY_DEFAULT, id).apply()
        _defaultId.value = id
    }

    private fun save(profiles: List<Profile>) {
        val arr = JSONArray()
        profiles.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("username", p.username)
                put("password", p.password)
                put("apiUrl", p.apiUrl)
            })
        }
        // apply returns before the write reaches disk, and the flow is set right after, so
        // collectors see the new list at once.
        prefs.edit().putString(KEY_PROFILES, arr.toString()).apply()
        _profiles.value = profiles
    }

    private fun loadAll(): List<Profile> {
        // With no stored key, as on a first start, the list is empty.
        val raw = prefs.getString(KEY_PROFILES, null) ?: return emptyList()
        // Corrupt stored JSON gives no profiles instead of throwing, as in CallHistoryRepository.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i -> arr.getJSONObject(i).let { o ->
                Profile(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    username = o.getString("username"),
                    password = o.getString("password"),
                    apiUrl = o.getString("apiUrl"),
                )
            }}
        } catch (_: Exception) { emptyList() }
    }

    companion object {
        private const val PREFS_FILE = "callfromhome_profiles"
        private const val KEY_PROFILES = "profiles"
        private const val KEY_DEFAULT = "default_id"
    }
}
