/*
 * Form for one profile: it looks up the profile for profileId, seeds four text states from it, and
 * on Save checks that none is blank before writing through ProfileRepository.save. Every exit,
 * whether Back, Save or Delete, ends in onDone, so where the user lands is up to the caller; Back
 * writes nothing, so unsaved edits are dropped, and delete also clears the default when it was
 * this profile.
 */
package eu.obvelia.callfromhome.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import eu.obvelia.callfromhome.data.Profile
import eu.obvelia.callfromhome.data.ProfileRepository
import java.util.UUID

/** A null profileId makes a new profile; otherwise that profile is edited in place, keeping its id. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(
    profileRepo: ProfileRepository,
    profileId: String?,
    onDone: () -> Unit,
) {
    // Keyed on profileId, so only a new id looks the profile up again; it reads the repository's
    // current list once and does not follow later changes.
    val existing = remember(profileId) { profileId?.let { profileRepo.get(it) } }
    // Unkeyed, so each field takes its seed text once, on first composition, and after that holds
    // only what is typed.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var username by remember { mutableStateOf(existing?.username ?: "") }
    var password by remember { mutableStateOf(existing?.password ?: "") }
    var apiUrl by remember { mutableStateOf(existing?.apiUrl ?: "") }
    // Set only by a refused Save and not cleared by typing, so the message stays while the screen
    // is open.
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (existing == null) "New profile" else "Edit profile") },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ProfileField("Name", name, { name = it })
            ProfileField("Username", username, { username = it })
            ProfileField("Password", password, { password = it }, KeyboardType.Password)
            ProfileField("API URL", apiUrl, { apiUrl = it }, KeyboardType.Uri)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // On a valid Save the id is the existing one or a fresh random UUID; name, username
            // and URL are trimmed, while the password is stored exactly as typed.
            Button(
                onClick = {
                    // A blank field is refused and nothing is stored.
                    if (listOf(name, username, password, apiUrl).any { it.isBlank() }) {
                        // isBlank also matches whitespace only, so a password of one space is
                        // refused.
                        error = "All fields are required"
                        // Returns from the click lambda only, so onDone is not called and the
                        // screen stays with its message.
                        return@Button
                    }
                    val id = existing?.id ?: UUID.randomUUID().toString()
                    profileRepo.save(Profile(id, name.trim(), username.trim(), password, apiUrl.trim()))
                    onDone()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
            // existing is null both for a new profile and when profileId names no stored profile;
            // then there is no Delete and Save makes a new id.
            if (existing != null) {
                OutlinedButton(
                    onClick = {
                        profileRepo.delete(existing.id)
                        onDone()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Delete") }
            }
        }
    }
}

/** A single-line field; a password field hides what is typed. */
@Composable
private fun ProfileField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Masking keys on KeyboardType.Password, so the Password field passes that type to get both
    // hidden text and the password keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation =
            if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
    )
}
