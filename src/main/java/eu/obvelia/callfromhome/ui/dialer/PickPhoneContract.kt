/*
 * The request is a bare ACTION_PICK on the phone-number table and takes no input; parseResult
 * drops any returned data unless the code is RESULT_OK, so a cancel gives null even if an intent
 * came back.
 */
package eu.obvelia.callfromhome.ui.dialer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.result.contract.ActivityResultContract

/** Opens the system contact picker on phone numbers; the result is the picked row's uri, or null when cancelled. */
object PickPhoneContract : ActivityResultContract<Unit, Uri?>() {
    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
}
