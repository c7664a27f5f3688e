/*
 * Checks how Uploader.classify maps each HTTP status to an outcome, and that a post to a port with
 * no listener becomes a Retry.
 */
package dev.teldavan.location

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UploaderTest {
  @Test fun classifyMapsEachStatusToItsOutcome() {
    val outcomes = listOf(200, 401, 403, 404, 408, 429, 500, 400).associateWith { Uploader.classify(it) }
    assertEquals(
      mapOf(
        200 to UploadResult.Accepted, 401 to UploadResult.NeedsToken,
        403 to UploadResult.Refused(403), 404 to UploadResult.Refused(404),
        408 to UploadResult.Retry("http_408"), 429 to UploadResult.Retry("http_429"),
        500 to UploadResult.Retry("http_500"), 400 to UploadResult.Rejected(400),
      ),
      outcomes,
    )
  }

  @Test fun aTransportErrorIsRetried() {
    // Binding port 0 gets a free port from the OS. Closing the socket at once leaves nothing
    // listening there, so the connection is refused.
    val port = ServerSocket(0).use { it.localPort }
    val result = Uploader().post("http://127.0.0.1:$port", "t", listOf(Fix(1.0, 2.0, null, null, null, 3)))
    assertTrue(result is UploadResult.Retry)
  }
}
