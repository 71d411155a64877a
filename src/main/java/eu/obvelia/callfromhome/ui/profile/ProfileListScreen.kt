/*
 * Shows every stored profile from ProfileRepository's flows and recomposes when save, delete or
 * setDefault replaces their values. A row tap passes the profile's id to onEdit, and the top bar's
 * add and back buttons call onNew and onBack, so the caller decides where each leads; only the
 * default choice is written here, straight to the repository.
 */
package eu.obvelia.callfromhome.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import eu.obvelia.callfromhome.data.ProfileRepository

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileListScreen(
    profileRepo: ProfileRepository,
    onNew: () -> Unit,
    onEdit: (String) -> Unit,
    onBack: () -> Unit,
) {
    // collectAsState starts from the StateFlow's current value, so the list is filled on the first
    // frame.
    val profiles by profileRepo.profiles.collectAsState()
    // A null default, or an id that no profile has, leaves every radio button unselected.
    val defaultId by profileRepo.defaultId.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profiles") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = onNew) {
                        Icon(Icons.Filled.Add, contentDescription = "New")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            // Keys must be unique, or LazyColumn throws; ids made by the edit screen are random
            // UUIDs, and keying by them keeps each row's state with its profile.
            items(profiles, key = { it.id }) { profile ->
                ListItem(
                    headlineContent = { Text(profile.name) },
                    modifier = Modifier.clickable { onEdit(profile.id) },
                    supportingContent = { Text(profile.username) },
                    // The selected radio button marks the default profile; a tap makes this one the default.
                    leadingContent = {
                        RadioButton(
                            selected = profile.id == defaultId,
                            onClick = { profileRepo.setDefault(profile.id) },
                            modifier = Modifier.semantics { contentDescription = "Default: ${profile.name}" },
                        )
                    },
                )
            }
        }
    }
}
