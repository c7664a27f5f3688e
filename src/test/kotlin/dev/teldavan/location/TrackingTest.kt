/*
 * Drives whole tracking scenarios through Harness against BatchServer. They cover batching with
 * the token, mode changes, token renewal after a 401 or expiry, stop, a 403 refusal, 5xx backoff,
 * a rejected batch, a system restart, a start with no config and a returning network. Scripted
 * answers the first uploads in place of the server: it records each batch size and turns the next
 * scripted status into an outcome through Uploader.classify. Later posts go to the real uploader
 * and so reach BatchServer.
 */
package dev.teldavan.location

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
  private val h = Harness()

  @After fun tearDown() = h.close()

  /** Answers each upload with the next status, then passes it to the real uploader. */
  private inner class Scripted(vararg statuses: Int) : Uploader() {
    val script = statuses.toMutableList()
    val sizes = mutableListOf<Int>()

    override fun post(apiBaseUrl: String, token: String, fixes: List<Fix>): UploadResult {
      sizes += fixes.size
      // Once the script is spent, posts go over HTTP to BatchServer as usual.
      return if (script.isEmpty()) super.post(apiBaseUrl, token, fixes) else classify(script.removeAt(0))
    }
  }

  /**
   * Title and text are read from the extras keys that Notification.Builder fills, EXTRA_TITLE and
   * EXTRA_TEXT.
   */
  private fun texts(n: Notification) = n.extras.getString("android.title") to n.extras.getString("android.text")

  private fun notificationText() =
    texts(shadowOf(h.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last())

  @Test fun startTracksAndUploadsInOneBatchWithTheToken() {
    h.start()
    assertEquals("Tracking" to "On duty", texts(shadowOf(h.service!!.get()).lastForegroundNotification))

    h.fix(52.37, 4.89)
    h.fix(52.38, 4.90)
    h.advance(30_000)

    // Both fixes went out together as one batch of two at the 30 s flush, with the first recorded
    // fix first.
    assertEquals(listOf(2), h.server.batches)
    assertEquals(52.37, h.server.fixes[0].getDouble("lat"), 0.0)
    assertEquals(2, h.eventNames().count { it == "onLocation" })
    assertEquals(0, h.events.last { it.first == "onStatus" }.second["queued"])
    val status = h.status()
    assertEquals(true, status["running"])
    assertEquals("active", status["mode"])
    assertEquals(0, status["queued"])
    assertNotNull(status["lastUploadAt"])
  }

  @Test fun setModeStoresTheModeAndRefreshesTheNotification() {
    h.start()
    h.host.call("setMode", "idle", mapOf("title" to "Idle", "body" to "Waiting for a ride"))
    h.idle()

    assertEquals(Mode.IDLE, Config.load(h.app)!!.mode)
    assertEquals("idle", h.status()["mode"])
    assertEquals("Idle" to "Waiting for a ride", notificationText())
  }

  @Test fun updateTokenAfterA401ResumesUploads() {
    // The server accepts only TOKEN, so "stale" gets a 401. That gives one onTokenRequired and
    // sets needsToken, and the fix is kept.
    h.start(h.options(token = "stale"))
    h.fix(52.37, 4.89)
    h.advance(30_000)
    assertEquals(listOf("onTokenRequired"), h.eventNames().filter { it == "onTokenRequired" })
    assertEquals(true, h.status()["needsToken"])
    assertEquals(1, h.status()["queued"])

    // The server has to accept "fresh" before updateToken sets off the next upload, or that upload
    // would get another 401.
    h.server.tokens += "fresh"
    // updateToken alone, with no fix and no advance, is expected to send the held fix.
    h.host.call("updateToken", "fresh", (System.currentTimeMillis() + 3_600_000).toDouble())
    h.idle()

    assertEquals(false, h.status()["needsToken"])
    assertEquals(0, h.status()["queued"])
    assertEquals(1, h.server.fixes.size)
    assertEquals("fresh", Config.load(h.app)!!.token)
  }

  @Test fun anExpiredTokenHoldsUploadsAndAsksAtMostOnceAMinute() {
    // A tokenExpiresAt one millisecond in the past makes the token count as expired from the
    // start, before any upload.
    h.start(h.options() + ("tokenExpiresAt" to (System.currentTimeMillis() - 1).toDouble()))
    assertEquals(true, h.status()["needsToken"])
    h.fix(52.37, 4.89)
    h.advance(30_000)
    h.fix(52.38, 4.90)
    h.advance(30_000)
    // By 80 s on the clock (two 10 s fix steps and two 30 s advances) only one request has gone
    // out. By 120 s a second one has, which fits asking at most once a minute.
    assertEquals(1, h.eventNames().count { it == "onTokenRequired" })
    h.fix(52.39, 4.91)
    h.advance(30_000)

    assertEquals(2, h.eventNames().count { it == "onTokenRequired" })
    assertTrue(h.server.fixes.isEmpty())
    assertEquals(3, h.status()["queued"])
  }

  @Test fun stopEndsTrackingAndDropsQueueAndConfig() {
    LocationEngine.uploader = Scripted(503)
    h.start()
    h.fix(52.37, 4.89)
    h.advance(30_000) // backing off when stopped
    h.stop()

    assertTrue(shadowOf(h.service!!.get()).isForegroundStopped)
    assertFalse(File(h.app.filesDir, "teldavan-location-queue.jsonl").exists())
    assertNull(Config.load(h.app))
    assertEquals(false, h.status()["running"])
    assertEquals(0, h.status()["queued"])

    // A later start uploads as usual.
    h.start()
    // Scripted's script is already spent, so this upload reaches BatchServer. Only the new fix
    // arrives, because stop dropped the old one.
    h.fix(52.38, 4.90)
    h.advance(30_000)
    assertEquals(1, h.server.fixes.size)
  }

  @Test fun a403FiresOnRefusedAndStopsTracking() {
    // Listing TOKEN as refused makes BatchServer answer its uploads with 403, since it checks
    // refused before known tokens.
    h.server.refused += Harness.TOKEN
    h.start()
    h.fix(52.37, 4.89)
    h.advance(30_000)

    assertEquals(mapOf("status" to 403), h.events.last { it.first == "onRefused" }.second)
    assertNull(Config.load(h.app))
    // The 403 reaches stop() through stopRequested, so the config is cleared and the service is
    // asked to stop.
    assertNotNull(shadowOf(h.app).nextStoppedService)
    assertEquals(false, h.status()["running"])
  }

  @Test fun a5xxKeepsTheFixesAndBacksOff() {
    val uploader = Scripted(503, 503, 503)
    LocationEngine.uploader = uploader
    h.start()
    h.fix(52.37, 4.89)
    h.advance(30_000)
    assertEquals(1, uploader.sizes.size)
    assertEquals("http_503", h.status()["lastError"])

    // The first post got a 503 at 30 s. The next two posts come exactly 5 000 ms and then 10 000
    // ms later, never a millisecond sooner, so the wait grows from 5 s to 10 s.
    h.advance(4_999)
    assertEquals(1, uploader.sizes.size)
    h.advance(1)
    assertEquals(2, uploader.sizes.size)
    h.advance(9_999)
    assertEquals(2, uploader.sizes.size)
    h.advance(1)
    assertEquals(3, uploader.sizes.size)
    assertEquals(1, h.status()["queued"])
  }

  @Test fun a400DiscardsItsBatchAndTheNextGoesOut() {
    // 150 fixes left on disk by an earlier run go out in batches of 100 at attach.
    File(h.app.filesDir, "teldavan-location-queue.jsonl").writeText(
      (1..150).joinToString("") { Fix(52.0, 4.0 + it / 1000.0, null, null, null, it.toLong()).toJson().toString() + "\n" }
    )
    val uploader = Scripted(400)
    LocationEngine.uploader = uploader
    h.start()

    // The scripted 400 rejects the first batch of 100, which is dropped. The remaining 50 reach
    // the server, so its first fix has recordedAt 101 and nothing is left queued.
    assertEquals(listOf(100, 50), uploader.sizes)
    assertEquals(50, h.server.fixes.size)
    assertEquals(101L, h.server.fixes[0].getLong("recordedAt"))
    assertEquals(0, h.status()["queued"])
  }

  @Test fun aSystemRestartResumesFromTheStoredConfig() {
    h.start()
    // Destroying without stop() leaves the config and the queue in place, since onDestroy neither
    // clears the queue nor touches the config.
    h.service!!.destroy()
    h.idle()

    // A sticky service that the system restarts gets a null intent.
    val restarted = Robolectric.buildService(LocationService::class.java).create().get()
    restarted.onStartCommand(null, 0, 2)
    h.idle()

    assertEquals("Tracking resumed" to "Back on duty", texts(shadowOf(restarted).lastForegroundNotification))
    assertEquals(true, h.status()["running"])
  }

  @Test fun aStartWithNoStoredConfigStopsItself() {
    // No start() ran, so no config is stored, and onStartCommand stops the service by itself.
    val service = Robolectric.buildService(LocationService::class.java, null).create().startCommand(0, 1)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertEquals(false, h.status()["running"])
  }

  @Test fun connectivityComingBackFlushesAtOnce() {
    // The scripted 599 makes the first flush fail, and the fix stays queued.
    LocationEngine.uploader = Scripted(599)
    h.start()
    h.fix(52.37, 4.89)
    h.advance(30_000)
    assertEquals(1, h.status()["queued"])

    val cm = h.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Robolectric's ConnectivityManager shadow keeps the registered callbacks. Calling onAvailable
    // on each one plays a network coming back, which should flush at once instead of waiting for
    // the next 30 s tick.
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    h.idle()

    assertEquals(0, h.status()["queued"])
    assertEquals(1, h.server.fixes.size)
  }
}
