package eu.obvelia.callfromhome

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.obvelia.callfromhome.data.CallHistoryRepository
import eu.obvelia.callfromhome.data.ProfileRepository
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app as Android starts it: MainActivity under Robolectric, driven by taps and typing. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    companion object {
        private lateinit var server: Process
        lateinit var serverUrl: String

        @BeforeClass @JvmStatic
        fun startServer() {
            val java = System.getProperty("java.home") + "/bin/java"
            server = ProcessBuilder(java, "stubs/TelephonyServer.java", "0", "anna:secret").start()
            serverUrl = server.inputStream.bufferedReader().readLine().substringAfter("on ")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    fun createProfile(name: String, username: String = "anna", password: String = "secret", url: String = serverUrl) {
        rule.onNodeWithContentDescription("Manage profiles").performClick()
        rule.onNodeWithContentDescription("New").performClick()
        rule.onNodeWithText("Name").performTextInput(name)
        rule.onNodeWithText("Username").performTextInput(username)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("API URL").performTextInput(url)
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
    }

    fun call(number: String, profileName: String) {
        rule.onNodeWithText("Phone number").performTextReplacement(number)
        rule.onNodeWithText("Call").performClick()
        rule.onNodeWithText(profileName).performClick()
    }

    fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTheDialerWithoutRecents() {
        rule.onNodeWithText("Call from Home").assertIsDisplayed()
        rule.onNodeWithText("Phone number").assertIsDisplayed()
        rule.onNodeWithText("Pick Contact").assertIsDisplayed()
        rule.onNodeWithText("Call").assertIsDisplayed()
        rule.onNodeWithText("Recents").assertDoesNotExist()
    }

    @Test
    fun placeCallShowsTheServerAnswerAndRecordsIt() {
        createProfile("Home")
        call("+31 (0)20-123 4567", "Home")
        waitForText("Calling +310201234567")
        rule.onNodeWithText("Recents").assertIsDisplayed()
        rule.onNodeWithText("+310201234567").assertIsDisplayed()
    }
}
