/*
 * Runs one call end to end: the Recents entry gets the picked contact's name and its photo bytes
 * as NO_WRAP Base64 text, or nulls when nothing was picked, and each CallResult becomes one line
 * of snackbar text.
 */
package eu.obvelia.callfromhome.ui.dialer

import android.util.Base64
import androidx.compose.material3.SnackbarHostState
import eu.obvelia.callfromhome.data.CallHistoryRepository
import eu.obvelia.callfromhome.data.CallResult
import eu.obvelia.callfromhome.data.Profile
import eu.obvelia.callfromhome.data.SiscallApi

/**
 * Submits the call, records it in Recents when the server placed it, and shows the outcome in the
 * snackbar. onSubmittingChange is false again before the snackbar waits.
 */
suspend fun placeCall(
    api: SiscallApi,
    profile: Profile,
    normalizedNumber: String,
    historyRepo: CallHistoryRepository,
    picked: PickedContact?,
    snackbar: SnackbarHostState,
    onSubmittingChange: (Boolean) -> Unit,
) {
    onSubmittingChange(true)
    val result = api.placeCall(profile, normalizedNumber)
    // Cleared before the snackbar because showSnackbar suspends until the snackbar is dismissed or
    // times out.
    onSubmittingChange(false)
    val message = when (result) {
        is CallResult.Success -> {
            historyRepo.recordCall(
                normalizedNumber,
                picked?.name,
                picked?.photoBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            )
            result.message
        }
        is CallResult.ApiError -> result.message
        is CallResult.NetworkError -> "Network error: ${result.cause.message ?: result.cause}"
    }
    snackbar.showSnackbar(message)
}
