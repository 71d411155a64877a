/*
 * Builds the app's navigation graph with three destinations: the dialer as the start screen, a
 * profile list, and a profile editor. The repositories and API passed in are handed down to the
 * screens. Screens never navigate on their own; they call the lambdas given here, which push a
 * route or pop the back stack.
 */
package eu.obvelia.callfromhome.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import eu.obvelia.callfromhome.data.CallHistoryRepository
import eu.obvelia.callfromhome.data.ProfileRepository
import eu.obvelia.callfromhome.data.SiscallApi
import eu.obvelia.callfromhome.ui.dialer.DialerScreen
import eu.obvelia.callfromhome.ui.profile.ProfileEditScreen
import eu.obvelia.callfromhome.ui.profile.ProfileListScreen

@Composable
fun CallFromHomeApp(
    profileRepo: ProfileRepository,
    historyRepo: CallHistoryRepository,
    api: SiscallApi
) {
    // The controller is remembered, so it survives recomposition and keeps its back stack.
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = Routes.DIALER) {
        composable(Routes.DIALER) {
            DialerScreen(
                profileRepo = profileRepo,
                historyRepo = historyRepo,
                api = api,
                onManageProfiles = { nav.navigate(Routes.PROFILES) }
            )
        }
        composable(Routes.PROFILES) {
            ProfileListScreen(
                profileRepo = profileRepo,
                onNew = { nav.navigate(Routes.profileEdit(Routes.NEW_PROFILE_TOKEN)) },
                onEdit = { id -> nav.navigate(Routes.profileEdit(id)) },
                onBack = { nav.popBackStack() }
            )
        }
        composable(Routes.PROFILE_EDIT) { backStack ->
            val id = backStack.arguments?.getString("id")
            ProfileEditScreen(
                profileRepo = profileRepo,
                profileId = if (id == Routes.NEW_PROFILE_TOKEN) null else id,
                onDone = { nav.popBackStack() }
            )
        }
    }
}
