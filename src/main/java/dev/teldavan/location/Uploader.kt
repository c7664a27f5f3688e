package dev.teldavan.location

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts a batch of [Fix]es to the driver location endpoint using the
 * `Authorization: Bearer <deviceToken>` device credential. It owns no state and holds
 * no coordinates — the caller supplies both the base URL and the token per send.
 */
internal open class Uploader {

    /** Blocking — call off the main thread. */
    open fun post(apiBaseUrl: String, token: String, fixes: List<Fix>): UploadResult {
        val body = JSONObject().put("fixes", JSONArray().apply { fixes.forEach { put(it.toJson()) } })
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("${apiBaseUrl.trimEnd('/')}/drivers/location/batch")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            classify(connection.responseCode)
        } catch (e: Exception) {
            // DNS failure, connect timeout, broken pipe, TLS error — all reported as retryable.
            UploadResult.Retry(e.javaClass.simpleName)
        } finally {
            // Still null if the URL or connection could not be created, so only an opened
            // connection is released.
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * Codes not listed, including 1xx, 3xx and 400, map to Rejected. Every status of 500 or
         * above is retryable.
         */
        fun classify(status: Int): UploadResult = when {
            status in 200..299 -> UploadResult.Accepted
            status == 401 -> UploadResult.NeedsToken
            status == 403 || status == 404 -> UploadResult.Refused(status)
            status == 408 || status == 429 || status >= 500 -> UploadResult.Retry("http_$status")
            else -> UploadResult.Rejected(status)
        }
    }
}
