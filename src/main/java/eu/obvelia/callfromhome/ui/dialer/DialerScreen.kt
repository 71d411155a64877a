/*
 * Shows a dialer that takes a number from the text field, the contacts picker or a tapped recent
 * entry, and then places the call through a profile the user picks. A call has two steps:
 * startCall checks the number and that a profile exists, then opens ProfilePickerSheet, whose
 * onPick normalizes the number again and launches placeCall in the screen's coroutine scope. The
 * screen's remembered state (number, pickedContact, pickerOpen, inFlight) is shared by the field,
 * the buttons, the recents rows and the sheet. A picked contact's name and photo are carried into
 * the call only while the number still matches it, and recents rows rebuild that snapshot from the
 * stored entry. Helper functions read contact rows, decode Base64 photos and format call
 * timestamps.
 */
package eu.obvelia.callfromhome.ui.dialer

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PermContactCalendar
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import eu.obvelia.callfromhome.data.CallHistoryEntry
import eu.obvelia.callfromhome.data.CallHistoryRepository
import eu.obvelia.callfromhome.data.PhoneNumberUtil
import eu.obvelia.callfromhome.data.ProfileRepository
import eu.obvelia.callfromhome.data.SiscallApi
import eu.obvelia.callfromhome.ui.profile.ProfilePickerSheet
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/**
 * Pattern for the time shown under each recent entry, in 24-hour hours and minutes.
 */
private val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Day and abbreviated month in the default locale, used for calls from earlier this year.
 */
private val MONTH_DAY_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM")
private val MONTH_DAY_YEAR_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")

/**
 * Hosts the dial controls, recents list and profile sheet; the repositories' flows are collected
 * here so the screen recomposes when profiles, the default profile or history change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialerScreen(
    profileRepo: ProfileRepository,
    historyRepo: CallHistoryRepository,
    api: SiscallApi,
    onManageProfiles: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val profiles by profileRepo.profiles.collectAsState()
    val defaultId by profileRepo.defaultId.collectAsState()
    val recents by historyRepo.entries.collectAsState()

    var number by remember { mutableStateOf("") }
    var pickerOpen by remember { mutableStateOf(false) }
    // Set and cleared by placeCall through onSubmittingChange; while true the Call button is
    // disabled and reads "Calling…".
    var inFlight by remember { mutableStateOf(false) }
    // Contact attached to the current `number` via the picker, if the
    // user hasn't since edited the number out from under it.
    var pickedContact by remember { mutableStateOf<PickedContact?>(null) }

    // A null uri, or a contact row that can't be read, returns without touching the field or the
    // current snapshot.
    val pickContact = rememberLauncherForActivityResult(PickPhoneContract) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val resolved = resolvePickedContact(context, uri) ?: return@rememberLauncherForActivityResult
        // Setting number in code does not run the text field's onValueChange, so the snapshot
        // stored next is not cleared by the edit check.
        number = resolved.number
        pickedContact = resolved
    }

    // Validates the number, then fills the field with it and opens the profile picker.
    fun startCall(numberToCall: String) {
        // The result is used only to reject bad input here; the field keeps the raw text, and the
        // number is normalized again in onPick.
        val normalized = PhoneNumberUtil.normalize(numberToCall)
        if (normalized == null) {
            scope.launch { snackbar.showSnackbar("Enter a valid phone number") }
            return
        }
        // The sheet needs at least one profile to choose from, so with none it is never opened.
        if (profiles.isEmpty()) {
            scope.launch { snackbar.showSnackbar("Create a profile first") }
            return
        }
        // Needed for the recents path: onPick reads number, so the tapped entry's number must be
        // in the field before the sheet opens.
        number = numberToCall
        pickerOpen = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Call from Home") },
                actions = {
                    IconButton(onClick = onManageProfiles) {
                        Icon(Icons.Filled.Settings, contentDescription = "Manage profiles")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Dial controls: always visible at the top, never scroll away.
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp, bottom = 8.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = number,
                    onValueChange = {
                        number = it
                        // Editing the number invalidates any contact attached via the picker.
                        if (pickedContact != null && it != pickedContact?.number) {
                            pickedContact = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone number") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                OutlinedButton(
                    onClick = { pickContact.launch(Unit) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Filled.PermContactCalendar, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Pick Contact")
                }
                // Passes the raw field text; startCall does all validation.
                Button(onClick = { startCall(number) }, modifier = Modifier.fillMaxWidth(), enabled = !inFlight) {
                    Text(if (inFlight) "Calling…" else "Call")
                }
            }

            // Recents: fills the remaining space and scrolls independently.
            if (recents.isNotEmpty()) {
                // Placed below the fixed controls and only when history has entries, so an empty
                // history shows no header.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item { SectionHeader("Recents") }
                    items(
                        recents,
                        key = { "recent-${it.number}-${it.timestamp}" },
                    ) {
                        // The snapshot is set before startCall, so it is in place when onPick
                        // compares it with the normalized number.
                        RecentRow(it, onClick = {
                            // Restore the contact snapshot stored on the entry, then go to the profile picker.
                            pickedContact = restorePickedFromEntry(it)
                            startCall(it.number)
                        })
                    }
                }
            }
        }

        // Opened only by startCall; both dismiss and pick close it.
        if (pickerOpen) {
            ProfilePickerSheet(
                profiles = profiles,
                defaultId = defaultId,
                onDismiss = { pickerOpen = false },
                onPick = { profile ->
                    pickerOpen = false
                    val normalized = PhoneNumberUtil.normalize(number) ?: return@ProfilePickerSheet
                    // Only carry the contact snapshot if number hasn't drifted
                    // since the picker was filled (it's cleared on manual edit
                    // above anyway, but guard here too for correctness).
                    val contactForCall = pickedContact?.takeIf { PhoneNumberUtil.normalize(it.number) == normalized }
                    scope.launch {
                        // The sheet is closed before this runs, and the call proceeds in the
                        // background while inFlight holds back the Call button.
                        placeCall(
                            api = api,
                            profile = profile,
                            normalizedNumber = normalized,
                            historyRepo = historyRepo,
                            picked = contactForCall,
                            snackbar = snackbar,
                            onSubmittingChange = { inFlight = it },
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun RecentRow(entry: CallHistoryEntry, onClick: () -> Unit) {
    // Shows the contact name as the headline when one exists, otherwise the number; the number
    // moves to the second line only when the name is not blank.
    ListItem(
        headlineContent = { Text(entry.contactName ?: entry.number) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = entry.contactName?.takeIf { it.isNotBlank() }?.let { { Text(entry.number) } },
        leadingContent = { ContactAvatar(entry) },
        trailingContent = { TimestampLabel(entry.timestamp) },
    )
}

/** Right-aligned "Today" / "14:32" stamp shown at the end of every recent row. */
@Composable
private fun TimestampLabel(timestamp: Long) {
    // Formatted once per timestamp, so the current time is taken when the row is first composed
    // with that value.
    val (datePart, timePart) = remember(timestamp) { formatDateAndTime(timestamp) }
    Column(horizontalAlignment = Alignment.End) {
        Text(
            datePart,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            timePart,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Picks one of three avatars: the decoded photo, a person icon when there is no usable name, or
 * the name's initials.
 */
@Composable
private fun ContactAvatar(entry: CallHistoryEntry) {
    // Keyed on the Base64 string, so decoding runs again only when the photo changes; a string
    // that fails to decode falls through to the other avatars.
    val photoBitmap: ImageBitmap? = remember(entry.contactPhotoBase64) {
        entry.contactPhotoBase64?.let { decodeBase64ToImageBitmap(it) }
    }
    if (photoBitmap != null) {
        Image(
            bitmap = photoBitmap,
            contentDescription = null,
            modifier = Modifier.size(40.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else if (entry.contactName.isNullOrBlank()) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Person,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                initials(entry.contactName),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}

/**
 * Takes the upper-cased first letter of the first two words, e.g. "jo ann lee" becomes "JA"; a
 * name with no words gives "?".
 */
private fun initials(name: String): String =
    name.trim().split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifBlank { "?" }

@Composable
private fun SectionHeader(label: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.History,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            label,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Reads columns by index, so the projection's order (number, name, photo URI) must match the
 * getString calls below.
 */
private fun resolvePickedContact(context: Context, uri: Uri): PickedContact? =
    context.contentResolver.query(
        uri,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
        ),
        null,
        null,
        null,
    )?.use { cursor ->
        if (!cursor.moveToFirst()) return null
        // A row without a number is useless for dialing, so the whole result is null; the early
        // returns still close the cursor because use is inline.
        val number = cursor.getString(0) ?: return null
        // Blank names become null so later checks treat them as missing.
        val name = cursor.getString(1)?.takeIf { it.isNotBlank() }
        val photoUri = cursor.getString(2)
        // A photo that can't be read leaves photoBytes null but keeps the number and name.
        val photoBytes = photoUri?.let { readBytes(context, Uri.parse(it)) }
        PickedContact(number = number, name = name, photoBytes = photoBytes)
    }

/**
 * Reads the whole stream into memory; any exception while opening or reading gives null.
 */
private fun readBytes(context: Context, uri: Uri): ByteArray? =
    try {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) {
        null
    }

/**
 * Malformed Base64 throws and gives null, as do bytes BitmapFactory can't decode, which return
 * null instead.
 */
private fun decodeBase64ToImageBitmap(b64: String): ImageBitmap? =
    try {
        val bytes = Base64.decode(b64, Base64.NO_WRAP)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (e: Exception) {
        null
    }

/**
 * Rebuilds a contact snapshot from a history entry so a redial keeps its name and photo.
 */
private fun restorePickedFromEntry(entry: CallHistoryEntry): PickedContact? {
    // Entries with neither a name nor a photo carry no contact, so redialing them attaches
    // nothing.
    if (entry.contactName == null && entry.contactPhotoBase64 == null) return null
    val photoBytes = entry.contactPhotoBase64?.let {
        // Bad Base64 drops only the photo; the name is still restored.
        try {
            Base64.decode(it, Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }
    return PickedContact(entry.number, entry.contactName, photoBytes)
}

/**
 * now and zone default to the clock and system zone; passing them makes the result fixed.
 */
private fun formatDateAndTime(
    timestamp: Long,
    now: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): Pair<String, String> {
    val ts = Instant.ofEpochMilli(timestamp).atZone(zone)
    val nowZ = Instant.ofEpochMilli(now).atZone(zone)
    // Counts calendar days between the local dates, not 24-hour spans, so a call at 23:50 seen at
    // 00:10 gives 1 and reads "Yesterday".
    val days = ChronoUnit.DAYS.between(ts.toLocalDate(), nowZ.toLocalDate())
    val datePart = when {
        // A future timestamp gives a negative count and so skips both labels, falling to the year
        // check.
        days == 0L -> "Today"
        days == 1L -> "Yesterday"
        // A call two or more days back in the current year shows day and month only; an earlier
        // year adds the year.
        ts.year == nowZ.year -> ts.format(MONTH_DAY_FORMATTER)
        else -> ts.format(MONTH_DAY_YEAR_FORMATTER)
    }
    val timePart = ts.format(TIME_FORMATTER)
    return datePart to timePart
}
