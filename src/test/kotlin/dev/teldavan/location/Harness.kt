/*
 * Each test builds one Harness, which resets LocationEngine's process-wide fields, installs a
 * fresh Uploader, creates the module host with an event recorder and starts a BatchServer that
 * accepts TOKEN. start, stop, fix and advance each perform one outside action and then call
 * idle(). idle() drains the engine's looper and then the main one, so whatever the action queued
 * has run before the test checks it. close() stops tracking if a config is still stored, so
 * nothing carries over into the next test.
 */
package dev.teldavan.location

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import dev.teldavan.backend.BatchServer
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the Expo host and the Android system around the module: the module is made from
 * expo-module.config.json, started services are run, fixes come from the GPS provider.
 */
class Harness : AutoCloseable {
  val app: Application = RuntimeEnvironment.getApplication()
  val server = BatchServer().apply { tokens += TOKEN }
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  val host = ModuleHost.load(File("expo-module.config.json"), app).single()
  /**
   * Set by start(). While it is null, stop() destroys nothing.
   */
  var service: ServiceController<LocationService>? = null

  init {
    // The engine is a process-wide object: each test starts it as a new process would.
    for (field in listOf("queue", "lastFix", "lastUploadAt", "lastError", "appContext")) {
      // These names must match LocationEngine's static fields, since setStaticField fails on a
      // missing one rather than skipping it.
      ReflectionHelpers.setStaticField(LocationEngine::class.java, field, null)
    }
    for (field in listOf("lastAcceptedAt", "tokenAskedAt", "backoffMs")) {
      ReflectionHelpers.setStaticField(LocationEngine::class.java, field, 0L)
    }
    LocationEngine.uploader = Uploader()
    host.setEventListener { name, body -> synchronized(events) { events += name to body } }
    host.create()
  }

  fun options(mode: String = "active", token: String = TOKEN) = mapOf(
    "apiBaseUrl" to server.baseUrl,
    "token" to token,
    "tokenExpiresAt" to (System.currentTimeMillis() + 3_600_000).toDouble(),
    "mode" to mode,
    "notification" to mapOf("title" to "Tracking", "body" to "On duty", "color" to "#0A7E3C",
      "resumeTitle" to "Tracking resumed", "resumeBody" to "Back on duty"),
  )

  /** start(opts) from JS, then the system runs the service it asked for. */
  fun start(opts: Map<String, Any?> = options()) {
    host.call("start", opts)
    // The module's start only asks for the service, and Robolectric records that request. Here the
    // service is built, created and given onStartCommand with that non-null intent, so the normal
    // texts apply rather than the resume ones.
    service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    idle()
  }

  /** stop() from JS, then the system stops the service. */
  fun stop() {
    host.call("stop")
    // The service is destroyed only if stop() asked the system to stop it. Reading
    // nextStoppedService also takes the entry off Robolectric's list.
    if (shadowOf(app).nextStoppedService != null) service?.destroy()
    idle()
  }

  /** A fix on the GPS provider, some seconds after the last one. */
  fun fix(lat: Double, lng: Double) {
    // Moving the clock first gives each fix a later wall-clock time and elapsed-realtime than the
    // one before.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = lat
      longitude = lng
      accuracy = 5f
      time = System.currentTimeMillis()
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    idle()
  }

  /** Lets the engine's timers run for [ms] and waits until its thread is idle. */
  fun advance(ms: Long) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
    idle()
  }

  fun idle() {
    shadowOf(LocationEngine.handler.looper).idle()
    shadowOf(android.os.Looper.getMainLooper()).idle()
  }

  @Suppress("UNCHECKED_CAST")
  fun status() = host.call("getStatus") as Map<String, Any?>

  fun eventNames() = synchronized(events) { events.map { it.first } }

  override fun close() {
    if (Config.load(app) != null) stop()
    host.destroy()
    server.close()
  }

  companion object {
    const val TOKEN = "rider-token"
  }
}
