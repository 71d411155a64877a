/*
 * Every call here goes over HTTP to a real server process, started once for the class from
 * stubs/TelephonyServer.java on a free port with the login anna:secret; its printed address is the
 * default API URL of each profile the tests create. The helpers act as a user would: newProfile
 * and createProfile go through the profile screens, dial and call enter a number and choose a
 * profile, and waitForText polls for results that come later, such as the snackbar. Fresh
 * repositories built on the same context check what reached storage.
 */
package eu.obvelia.callfromhome

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.util.Base64
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app as Android starts it: MainActivity under Robolectric, driven by taps and typing. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    companion object {
        private lateinit var server: Process
        lateinit var serverUrl: String

        // @JvmStatic makes this a real static method, which JUnit requires for @BeforeClass and
        // @AfterClass.
        @BeforeClass @JvmStatic
        fun startServer() {
            // The java launcher of the JVM running the tests executes a single .java source file
            // directly; the path is relative to the test run's working directory.
            val java = System.getProperty("java.home") + "/bin/java"
            server = ProcessBuilder(java, "stubs/TelephonyServer.java", "0", "anna:secret").start()
            serverUrl = server.inputStream.bufferedReader().readLine().substringAfter("on ")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    fun openProfiles() = rule.onNodeWithContentDescription("Manage profiles").performClick()

    /** From the dialer: the list's New, the fields filled in, Save. */
    fun newProfile(name: String, username: String = "anna", password: String = "secret", url: String = serverUrl) {
        openProfiles()
        rule.onNodeWithContentDescription("New").performClick()
        // performTextInput appends to what the field holds; on a new profile every field starts
        // empty.
        listOf("Name" to name, "Username" to username, "Password" to password, "API URL" to url)
            .forEach { (field, text) -> rule.onNodeWithText(field).performTextInput(text) }
        rule.onNodeWithText("Save").performClick()
    }

    fun createProfile(name: String, password: String = "secret", url: String = serverUrl) {
        newProfile(name, password = password, url = url)
        rule.onNodeWithContentDescription("Back").performClick()
    }

    fun dial(number: String) {
        rule.onNodeWithText("Phone number").performTextReplacement(number)
        rule.onNodeWithText("Call").performClick()
    }

    fun call(number: String, profileName: String) {
        dial(number)
        // Call opens the picker sheet even with one profile, so the name is always tapped there.
        rule.onNodeWithText(profileName).performClick()
    }

    fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTheDialerWithoutRecents() {
        // Robolectric gives each test a fresh application, so no profile or history is stored yet.
        rule.onNodeWithText("Call from Home").assertIsDisplayed()
        rule.onNodeWithText("Phone number").assertIsDisplayed()
        rule.onNodeWithText("Pick Contact").assertIsDisplayed()
        rule.onNodeWithText("Call").assertIsDisplayed()
        rule.onNodeWithText("Recents").assertDoesNotExist()
    }

    @Test
    fun placeCallShowsTheServerAnswerAndRecordsIt() {
        createProfile("Home")
        // The server echoes what it got, so this checks the normalization: +31 (0)20-123 4567
        // keeps the +, drops the brackets, spaces and dash and becomes +310201234567.
        call("+31 (0)20-123 4567", "Home")
        waitForText("Calling +310201234567")
        rule.onNodeWithText("Recents").assertIsDisplayed()
        rule.onNodeWithText("+310201234567").assertIsDisplayed()
    }

    @Test
    fun profileListShowsEveryProfileAndBackReturnsToTheDialer() {
        createProfile("Home")
        newProfile("Work", username = "bob")
        listOf("Home", "anna", "Work", "bob").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Pick Contact").assertIsDisplayed()
    }

    @Test
    fun newProfileRefusesABlankFieldAndIsSavedWhenComplete() {
        newProfile("Home", password = " ")
        rule.onNodeWithText("All fields are required").assertIsDisplayed()
        // A new repository reads the preferences afresh, so an empty list means nothing was
        // written.
        assertTrue(ProfileRepository(context).profiles.value.isEmpty())
        rule.onNodeWithText("Password").performTextReplacement("secret")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Home").assertIsDisplayed()
        // A repository made again, as after a restart, reads it back.
        val saved = ProfileRepository(context).profiles.value.single()
        assertEquals(listOf("Home", "anna", "secret", serverUrl), listOf(saved.name, saved.username, saved.password, saved.apiUrl))
    }

    @Test
    fun editingAProfileUpdatesItInPlace() {
        createProfile("Home")
        val id = ProfileRepository(context).profiles.value.single().id
        openProfiles()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Name").performTextReplacement("Office")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Office").assertIsDisplayed()
        // The same id with the new name shows the edit replaced the profile instead of adding one.
        assertEquals(listOf(id to "Office"), ProfileRepository(context).profiles.value.map { it.id to it.name })
    }

    @Test
    fun deletingTheDefaultProfileRemovesItAndTheDefault() {
        createProfile("Home")
        createProfile("Work")
        openProfiles()
        // Makes Home the default first, so deleting it must also clear the stored default.
        rule.onNodeWithContentDescription("Default: Home").performClick()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Home").assertDoesNotExist()
        assertNull(ProfileRepository(context).defaultId.value)
        rule.onNodeWithContentDescription("Back").performClick()
        dial("0201234567")
        rule.onNodeWithText("Work").assertIsDisplayed()
        rule.onNodeWithText("Home").assertDoesNotExist()
    }

    @Test
    fun theChosenDefaultPersistsAndIsMarkedInThePicker() {
        createProfile("Home")
        createProfile("Work")
        openProfiles()
        rule.onNodeWithContentDescription("Default: Work").performClick()
        rule.onNodeWithContentDescription("Default: Work").assertIsSelected()
        val repo = ProfileRepository(context)
        assertEquals(repo.profiles.value.single { it.name == "Work" }.id, repo.defaultId.value)
        rule.onNodeWithContentDescription("Back").performClick()
        dial("0201234567")
        // The clickable row merges its texts into one node, so a single node holds both Work and
        // Default.
        rule.onNode(hasText("Work") and hasText("Default")).assertIsDisplayed()
        rule.onNode(hasText("Home") and hasText("Default")).assertDoesNotExist()
    }

    @Test
    fun refusalsAndFailuresOfACallAreShownAndNotRecorded() {
        // 12a is refused by the dialer before any profile is needed; the server's wording would be
        // Invalid phone number.
        dial("12a")
        waitForText("Enter a valid phone number")
        dial("0201234567")
        waitForText("Create a profile first")
        createProfile("Wrong", password = "nope")
        // Nothing is expected to listen on loopback port 1, so the call ends as a network error.
        createProfile("Down", url = "http://127.0.0.1:1/")
        call("0201234567", "Wrong")
        waitForText("Invalid username or password")
        call("0201234567", "Down")
        waitForText("Network error")
        // None of the four outcomes was recorded, since only a Success adds to Recents.
        rule.onNodeWithText("Recents").assertDoesNotExist()
    }

    @Test
    fun tappingARecentEntryCallsThatNumberAgain() {
        createProfile("Home")
        call("020 123 4567", "Home")
        waitForText("Calling 0201234567")
        val first = CallHistoryRepository(context).entries.value.single().timestamp
        // Emptied so the only node with text 0201234567 is the Recents entry.
        rule.onNodeWithText("Phone number").performTextReplacement("")
        rule.onNodeWithText("0201234567").performClick()
        rule.onNodeWithText("Call with").assertIsDisplayed()
        rule.onNodeWithText("Home").performClick()
        // single() still holds, so calling the same number again updates its one entry's timestamp
        // instead of adding another.
        rule.waitUntil(10_000) { CallHistoryRepository(context).entries.value.single().timestamp > first }
    }

    @Test
    fun clearEmptiesTheHistoryAlsoAfterARestart() {
        val repo = CallHistoryRepository(context)
        repo.recordCall("0201234567", "Jan")
        repo.clear()
        assertTrue(repo.entries.value.isEmpty())
        // A second repository reads storage again, so the clear reached the preferences and not
        // only the flow.
        assertTrue(CallHistoryRepository(context).entries.value.isEmpty())
    }

    /** The device's Contacts provider: every query gives the one row in [row]. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, selection and sort and fills exactly the projection asked for, so row
         * must give values in the order the app's query names its columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { addRow(row) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            var row: Array<Any?> = emptyArray()
        }
    }

    @Test
    fun aPickedContactFillsTheNumberAndIsKeptWithTheCall() {
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // In the app's projection order: number, display name, then the photo as a file uri
        // string.
        Contacts.row = arrayOf("+31 20 123 4567", "Jan van Dijk", Uri.fromFile(photo).toString())
        // Registered under the Contacts authority, so the app's query for the picked uri reaches
        // this provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        createProfile("Home")
        rule.onNodeWithText("Phone number").performTextInput("0612345678")
        val activity = shadowOf(rule.activity)
        // A cancelled pick leaves the field as it was.
        rule.onNodeWithText("Pick Contact").performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("0612345678").assertIsDisplayed()
        rule.onNodeWithText("Pick Contact").performClick()
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK to Phone.CONTENT_URI, request.action to request.data)
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")))
        // The field shows the number as the contact holds it; only the call normalizes it, to
        // +31201234567.
        rule.onNodeWithText("+31 20 123 4567").assertIsDisplayed()
        rule.onNodeWithText("Call").performClick()
        rule.onNodeWithText("Home").performClick()
        waitForText("Calling +31201234567")
        rule.onNodeWithText("Jan van Dijk").assertIsDisplayed()
        val entry = CallHistoryRepository(context).entries.value.single()
        // The photo file's bytes 1, 2, 3 are stored as NO_WRAP Base64, which is AQID.
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), entry.contactPhotoBase64)
    }
}
