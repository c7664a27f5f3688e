/*
 * Exposes a native location-tracking engine to JavaScript as an Expo module. JS calls build or
 * update a persisted Config, then drive LocationService and LocationEngine. start saves a full
 * config before starting the service, while setMode merges overrides into the saved config, then
 * reconfigures the engine and refreshes the notification. Engine callbacks return through one
 * listener object, which the module registers on LocationEngine when it is created and clears when
 * it is destroyed, re-emitting them as the four declared events.
 */
package dev.teldavan.location

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class TeldavanLocationModule : Module() {

  /**
   * Resolved on every access, so a call made after the React context is gone throws instead of
   * using a stale context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context is not available")

  override fun definition() = ModuleDefinition {
    Name("TeldavanLocation")

    Events("onLocation", "onTokenRequired", "onStatus", "onRefused")

    OnCreate { LocationEngine.listener = listener }
    // The identity check stops the destruction of one module instance from clearing a listener
    // that another instance has registered.
    OnDestroy { if (LocationEngine.listener === listener) LocationEngine.listener = null }

    AsyncFunction("start") { opts: StartOptionsRecord ->
      val mode = Mode.from(opts.mode) ?: throw InvalidModeException(opts.mode)
      val n = opts.notification
      Config(
        apiBaseUrl = opts.apiBaseUrl,
        token = opts.token,
        tokenExpiresAt = opts.tokenExpiresAt.toLong(),
        mode = mode,
        title = n.title,
        body = n.body,
        color = n.color,
        channelName = n.channelName,
        resumeTitle = n.resumeTitle,
        resumeBody = n.resumeBody,
      ).save(context)
      LocationService.start(context)
    }

    AsyncFunction("setMode") { mode: String, n: NotificationRecord? ->
      val newMode = Mode.from(mode) ?: throw InvalidModeException(mode)
      // setMode rejects with NotRunningException when no config has been saved.
      val current = Config.load(context) ?: throw NotRunningException()

      // Merge any notification overrides into the current config and persist it
      // before reconfiguring the engine and refreshing the notification.
      val merged = current.copy(
        mode = newMode,
        title         = n?.title         ?: current.title,
        body          = n?.body          ?: current.body,
        color         = n?.color         ?: current.color,
        channelName   = n?.channelName   ?: current.channelName,
        resumeTitle   = n?.resumeTitle   ?: current.resumeTitle,
        resumeBody    = n?.resumeBody    ?: current.resumeBody,
      )
      merged.save(context)
      LocationEngine.reconfigure(merged)
      LocationService.refreshNotification(context)
    }

    Function("updateToken") { token: String, expiresAt: Double ->
      Config.load(context)?.copy(token = token, tokenExpiresAt = expiresAt.toLong())?.save(context)
      LocationEngine.updateToken(token, expiresAt.toLong())
    }

    AsyncFunction("stop") { LocationService.stop(context) }

    Function("getStatus") { LocationEngine.status() }

    Function("getPowerStatus") {
      mapOf(
        "ignoringBatteryOptimizations" to PowerSettings.isIgnoringBatteryOptimizations(context),
        "backgroundRestricted" to PowerSettings.isBackgroundRestricted(context),
        "manufacturer" to PowerSettings.manufacturer(),
        "hasAutostartSettings" to PowerSettings.hasAutostartSettings(context),
      )
    }

    Function("openBatteryOptimizationSettings") { PowerSettings.openBatteryOptimization(context) }

    Function("openAutostartSettings") { PowerSettings.openAutostart(context) }
  }

  /**
   * Converts engine callbacks into JS event payloads; optional numeric fields become a Double or
   * null.
   */
  private val listener = object : EngineListener {
    override fun onFix(fix: Fix) {
      sendEvent("onLocation", mapOf(
        "lat" to fix.lat, "lng" to fix.lng,
        "accuracy" to fix.accuracy?.toDouble(),
        "heading" to fix.heading?.toDouble(),
        "speed" to fix.speed?.toDouble(),
        "recordedAt" to fix.recordedAt.toDouble(),
      ))
    }

    override fun onTokenRequired() {
      sendEvent("onTokenRequired", emptyMap<String, Any>())
    }

    override fun onStatus(status: Map<String, Any?>) {
      sendEvent("onStatus", status)
    }

    override fun onRefused(status: Int) {
      sendEvent("onRefused", mapOf("status" to status))
    }
  }
}
