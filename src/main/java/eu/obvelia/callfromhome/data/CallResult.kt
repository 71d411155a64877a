/*
 * Three outcomes: success or API error with a message, or a network failure with its cause.
 */
package eu.obvelia.callfromhome.data

sealed class CallResult {
    data class Success(val message: String) : CallResult()
    data class ApiError(val message: String) : CallResult()
    data class NetworkError(val cause: Throwable) : CallResult()
}
