/*
 * Runs the request on the IO dispatcher, so a caller on the main thread can simply suspend on it,
 * and reports every outcome as a CallResult: a 2xx status gives Success, any other status
 * ApiError, and an IOException from building the URL, connecting, writing or reading gives
 * NetworkError.
 */
package eu.obvelia.callfromhome.data

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the telephony server at a profile's API URL to place a call: a POST with the profile's
 * login as HTTP Basic authentication and the form body `number=<normalized number>`; the server
 * answers JSON `{"message": "…"}`.
 */
class SiscallApi {

    suspend fun placeCall(profile: Profile, normalizedNumber: String): CallResult =
        withContext(Dispatchers.IO) {
            try {
                val conn = URL(profile.apiUrl).openConnection() as HttpURLConnection
                try {
                    val login = "${profile.username}:${profile.password}".toByteArray()
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(login, Base64.NO_WRAP))
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // URLEncoder turns a leading + into %2B, so +31201234567 does not arrive with
                    // a space in its place.
                    conn.outputStream.use { it.write("number=${URLEncoder.encode(normalizedNumber, "UTF-8")}".toByteArray()) }
                    val status = conn.responseCode
                    val ok = status in 200..299
                    // Outside 2xx the error stream is read, since inputStream throws for statuses
                    // of 400 and up; errorStream may be null, which leaves body null and the
                    // message "HTTP" with the status, e.g. HTTP 503.
                    val body = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
                    // A body that is not JSON, or has no message, gives the status instead.
                    val message = try {
                        body?.let { JSONObject(it).optString("message") }
                    } catch (_: Exception) { null }?.takeIf { it.isNotBlank() } ?: "HTTP $status"
                    if (ok) CallResult.Success(message) else CallResult.ApiError(message)
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                CallResult.NetworkError(e)
            }
        }
}
