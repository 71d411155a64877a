/*
 * Bottom sheet listing the given profiles that reports a tap through onPick; it keeps no state and
 * does not hide itself, so the caller must stop showing it after onPick or onDismiss.
 */
package eu.obvelia.callfromhome.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.obvelia.callfromhome.data.Profile

/** The profile to call with: a tap picks it, and the default one is marked. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilePickerSheet(
    profiles: List<Profile>,
    defaultId: String?,
    onDismiss: () -> Unit,
    onPick: (Profile) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            "Call with",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        LazyColumn {
            // Rows keep the order of the list passed in; the default is labelled but not moved
            // first.
            items(profiles, key = { it.id }) { profile ->
                ListItem(
                    headlineContent = { Text(profile.name) },
                    modifier = Modifier.clickable { onPick(profile) },
                    supportingContent = { Text(profile.username) },
                    trailingContent = if (profile.id == defaultId) {
                        { Text("Default", color = MaterialTheme.colorScheme.primary) }
                    } else null,
                )
            }
        }
    }
}
