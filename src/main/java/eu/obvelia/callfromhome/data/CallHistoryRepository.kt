/*
 * Keeps a newest-first list of at most twenty numbers, stored as a JSON array string in private
 * shared preferences and exposed as a StateFlow. The list is read once at construction. Every
 * change goes through save, which queues the preference write and then replaces the flow value.
 */
package eu.obvelia.callfromhome.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class CallHistoryRepository(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * loadAll runs during construction, so prefs must be declared above this line to be
     * initialized first.
     */
    private val _entries = MutableStateFlow(loadAll())
    val entries: StateFlow<List<CallHistoryEntry>> = _entries.asStateFlow()

    fun recordCall(number: String, contactName: String? = null, contactPhotoBase64: String? = null) {
        if (number.isBlank()) return
        val now = System.currentTimeMillis()
        // A call without contact details keeps the name and photo recorded earlier for the same
        // number.
        val existing = _entries.value.find { it.number == number }
        val entry = CallHistoryEntry(
            number = number,
            timestamp = now,
            contactName = contactName ?: existing?.contactName,
            contactPhotoBase64 = contactPhotoBase64 ?: existing?.contactPhotoBase64,
        )
        // Dropping the old entry keeps each number once; with twenty entries and a new number, the
        // oldest is cut by take.
        val updated = (_entries.value.filter { it.number != number } + entry)
            .sortedByDescending { it.timestamp }
            .take(MAX_ENTRIES)
        save(updated)
    }

    fun clear() = save(emptyList())

    private fun save(entries: List<CallHistoryEntry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(JSONObject().apply {
                put("number", e.number)
                put("timestamp", e.timestamp)
                e.contactName?.let { put("contactName", it) }
                e.contactPhotoBase64?.let { put("contactPhotoBase64", it) }
            })
        }
        // apply writes in the background, so the flow updates without waiting for the disk.
        prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
        _entries.value = entries
    }

    private fun loadAll(): List<CallHistoryEntry> {
        val raw = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        // Malformed JSON or a missing required field discards the whole stored history.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i -> arr.getJSONObject(i).let { o ->
                CallHistoryEntry(
                    number = o.getString("number"),
                    timestamp = o.getLong("timestamp"),
                    contactName = o.optString("contactName").takeIf { it.isNotEmpty() },
                    contactPhotoBase64 = o.optString("contactPhotoBase64").takeIf { it.isNotEmpty() },
                )
            }}.sortedByDescending { it.timestamp }
        } catch (_: Exception) { emptyList() }
    }

    companion object {
        private const val PREFS_FILE = "callfromhome_history"
        private const val KEY_HISTORY = "history"
        private const val MAX_ENTRIES = 20
    }
}
