/*
 * Starts the app: each time the activity is created it builds one profile store, one call history
 * store and one server client, and passes those same three objects to the Compose UI, drawn inside
 * the Material theme.
 */
package eu.obvelia.callfromhome

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import eu.obvelia.callfromhome.data.CallHistoryRepository
import eu.obvelia.callfromhome.data.ProfileRepository
import eu.obvelia.callfromhome.data.SiscallApi
import eu.obvelia.callfromhome.ui.CallFromHomeApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val profileRepo = ProfileRepository(this)
        val historyRepo = CallHistoryRepository(this)
        val api = SiscallApi()
        setContent {
            MaterialTheme {
                CallFromHomeApp(profileRepo, historyRepo, api)
            }
        }
    }
}
