package dev.teldavan.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File

/**
 * The tracking loop: receives location fixes, keeps them in a file-backed queue and
 * uploads them in batches, all on its own handler thread. A flush drains the queue
 * one batch after another; only a failed upload backs off.
 */
internal object LocationEngine {
  private const val TAG = "TeldavanLocation"

  /** Fixes per upload batch. */
  private const val BATCH = 100

  /** Ceiling for upload backoff. */
  private const val MAX_BACKOFF_MS = 60_000L

  private val thread = HandlerThread("teldavan-location").apply { start() }
  val handler = Handler(thread.looper)

  /** Current run config; null while detached. Only touched on [handler]. */
  @Volatile var config: Config? = null
    private set

  /** Invoked when the server refuses the sender's fixes, so the owner can stop tracking. */
  @Volatile var stopRequested: (() -> Unit)? = null

  /**
   * Receives fixes, status changes and token/refusal events.
   * Called on the [handler] thread.
   */
  @Volatile
  var listener: EngineListener? = null

  private var queue: FixQueue? = null
  internal var uploader = Uploader()

  private var fused: FusedLocationProviderClient? = null
  private var fusedCallback: LocationCallback? = null

  /** Set only when the platform LocationManager is used instead of the fused provider. */
  private var platformListener: LocationListener? = null
  private var lastAcceptedAt = 0L

  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  internal var backoffMs = 0L
  internal var flushScheduled = false
  private var tokenAskedAt = 0L

  private var needsToken = false
  private var lastFix: Fix? = null
  private var lastUploadAt: Long? = null
  private var lastError: String? = null

  private var appContext: Context? = null

  fun attach(ctx: Context, cfg: Config) = handler.post {
    appContext = ctx.applicationContext
    config = cfg
    // The queue is created once and reused across detach and attach, so an unsent backlog survives
    // both.
    if (queue == null) queue = FixQueue(File(ctx.filesDir, "teldavan-location-queue.jsonl"))

    // An empty or already expired token blocks uploads until updateToken arrives.
    needsToken = cfg.token.isEmpty() || cfg.tokenExpiresAt <= System.currentTimeMillis()
    requestUpdates(cfg.mode)
    watchNetwork(ctx.applicationContext)
    emitStatus()
    scheduleFlush(0) // drain whatever is still queued on disk first
  }

  /** Stop receiving fixes. With {@code clearQueue} false the backlog is left on disk for
      the next attach; with true it is discarded and the config dropped. Safe from any thread. */
  fun detach(clearQueue: Boolean) = handler.post {
    removeUpdates()
    unwatchNetwork()
    // The flag and the backoff are cleared too, so the scheduleFlush(0) in a later attach is not
    // ignored and its fixes schedule flushes again.
    handler.removeCallbacks(flushRunnable)
    flushScheduled = false
    backoffMs = 0L
    if (clearQueue) {
      queue?.clear()
      // Without a config, onLocation and flush do nothing and status reports not running.
      config = null
    }
    emitStatus()
  }

  /**
   * Apply a new [Config] while attached. The current token and its expiry
   * survive the replacement, and the location client is only rebuilt when
   * the mode changed.
   *
   * Safe from any thread.
   */
  fun reconfigure(next: Config) = handler.post {
    val cur = config ?: return@post
    // The incoming token is ignored; only updateToken changes the credential.
    val resolved = next.copy(token = cur.token, tokenExpiresAt = cur.tokenExpiresAt)
    config = resolved
    appContext?.let { resolved.save(it) }
    if (resolved.mode != cur.mode) {
      requestUpdates(resolved.mode)
      // This has no effect if a flush is already pending.
      scheduleFlush(0)
    }
    emitStatus()
  }

  /** The token was rotated. */
  fun updateToken(token: String, expiresAt: Long) = handler.post {
    val cur = config ?: return@post
    val updated = cur.copy(token = token, tokenExpiresAt = expiresAt)
    config = updated
    appContext?.let { updated.save(it) }
    needsToken = false
    tokenAskedAt = 0L
    backoffMs = 0L // a fresh token means a fresh retry window
    emitStatus()
    scheduleFlush(0)
  }

  /** Status snapshot; read it from the handler thread. */
  fun status(): Map<String, Any?> = mapOf(
    "running" to (config != null && (fusedCallback != null || platformListener != null)),
    "mode" to config?.mode?.wire,
    "queued" to (queue?.size ?: 0),
    "lastFixAt" to lastFix?.recordedAt?.toDouble(),
    "lastUploadAt" to lastUploadAt?.toDouble(),
    "needsToken" to needsToken,
    "lastError" to lastError,
  )

  // ---- Locations ----

  private fun requestUpdates(mode: Mode) {
    // Clearing first keeps fused and platform registrations from ever both being active.
    removeUpdates()
    val ctx = appContext ?: return
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS) {
      val client = LocationServices.getFusedLocationProviderClient(ctx)
      val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, mode.intervalMs)
        .setMinUpdateIntervalMillis(mode.intervalMs / 2)
        .setMinUpdateDistanceMeters(mode.minDistanceM)
        // Never hold a fix waiting for a more accurate one.
        .setWaitForAccurateLocation(false)
        .build()
      val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) = result.locations.forEach { onLocation(it) }
      }
      try {
        client.requestLocationUpdates(request, callback, thread.looper)
        fused = client
        fusedCallback = callback
        // Returning here keeps the platform providers unregistered while the fused provider is in
        // use.
        return
      } catch (e: SecurityException) {
        // Missing permission: report it through the status instead of crashing.
        Log.w(TAG, "location permission missing", e)
        lastError = "permission"
        // On a permission failure the platform providers are not tried either.
        return
      } catch (e: Exception) {
        // No usable fused provider: fall through to the platform.
        Log.w(TAG, "fused provider failed; falling back to the platform", e)
      }
    }

    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = LocationListener { onLocation(it) }
    try {
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, mode.intervalMs, mode.minDistanceM, listener, thread.looper)
      // GPS is always requested. The network provider is added only when enabled, and then feeds
      // the same listener.
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mode.intervalMs, mode.minDistanceM, listener, thread.looper)
      }
      platformListener = listener
    } catch (e: SecurityException) {
      Log.w(TAG, "location permission missing", e)
      lastError = "permission"
    }
  }

  private fun removeUpdates() {
    fusedCallback?.let { fused?.removeLocationUpdates(it) }
    fusedCallback = null
    fused = null
    platformListener?.let { (appContext?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(it) }
    platformListener = null
  }

  private fun onLocation(loc: Location) {
    val cfg = config ?: return
    // With two platform providers feeding one listener, fixes can arrive close
    // together; keep at most about one per interval.
    val now = SystemClock.elapsedRealtime()
    // The throttle applies only on the platform path. With a 10,000 ms interval, a fix is kept
    // only if at least 9,000 ms have passed since the last kept one, so the slack absorbs timing
    // jitter.
    if (platformListener != null && now - lastAcceptedAt < cfg.mode.intervalMs * 9 / 10) return
    lastAcceptedAt = now

    val fix = Fix(
      lat = loc.latitude,
      lng = loc.longitude,
      accuracy = loc.accuracy.takeIf { loc.hasAccuracy() },
      // A bearing without real movement is noise on a standing device.
      heading = loc.bearing.takeIf { loc.hasBearing() && loc.hasSpeed() && loc.speed > 0.5f },
      speed = loc.speed.takeIf { loc.hasSpeed() },
      recordedAt = loc.time,
    )
    lastFix = fix
    queue?.add(fix)
    listener?.onFix(fix)
    emitStatus()
    // While backing off, the retry timer owns the next flush. Since scheduleFlush ignores calls
    // while one is pending, later fixes never push an already scheduled flush further out.
    if (backoffMs == 0L) scheduleFlush(cfg.mode.flushEveryMs)
  }

  // ---- Uploads ----

  internal val flushRunnable = Runnable {
    // The flag is cleared before flushing so a Retry inside flush() can schedule the next attempt.
    flushScheduled = false
    flush()
  }

  private fun watchNetwork(ctx: Context) {
    // Repeated attach calls keep a single registration.
    if (networkCallback != null) return
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
    // Without it, a retry only begins when backoff next fires (up to 60 s after coverage
    // returns); this makes the flush effectively immediate. Best-effort: the backoff loop
    // still drains the queue if registration throws.
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        handler.post {
          if ((queue?.size ?: 0) == 0) return@post
          // Skip any backoff in progress: a just-reconnected device has no reason to wait.
          backoffMs = 0L
          // A pending delayed flush is removed so the scheduleFlush(0) below actually posts.
          handler.removeCallbacks(flushRunnable)
          flushScheduled = false
          scheduleFlush(0)
        }
      }
    }
    try {
      cm.registerNetworkCallback(
        NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
        callback,
        handler,
      )
      networkCallback = callback
    } catch (e: Exception) {
      Log.w(TAG, "could not watch connectivity; uploads fall back to the retry backoff", e)
    }
  }

  private fun unwatchNetwork() {
    val callback = networkCallback ?: return
    // The reference is cleared before unregistering, so a later watchNetwork registers again even
    // if unregistering fails.
    networkCallback = null
    (appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
      ?.let { cm -> runCatching { cm.unregisterNetworkCallback(callback) } }
  }

  internal fun scheduleFlush(delayMs: Long) {
    // At most one flushRunnable is pending. A call with a shorter delay does not replace it, which
    // is why callers wanting an immediate flush remove it and clear the flag first.
    if (flushScheduled) return
    flushScheduled = true
    handler.postDelayed(flushRunnable, delayMs)
  }

  private fun flush() {
    val cfg = config ?: return
    val queue = this.queue ?: return
    if (queue.size == 0) return

    // No upload without a valid token; the fixes just wait in the file-backed queue.
    if (needsToken || cfg.tokenExpiresAt <= System.currentTimeMillis()) {
      askForToken()
      return
    }

    while (queue.size > 0) {
      val batch = queue.peek(BATCH)
      when (val result = uploader.post(cfg.apiBaseUrl, cfg.token, batch)) {
        is UploadResult.Accepted -> {
          // A batch leaves the queue only once accepted, so a failed attempt re-sends the same
          // fixes from the head.
          queue.drop(batch.size)
          lastUploadAt = System.currentTimeMillis()
          lastError = null
          backoffMs = 0L
          // Keep looping: the next batch goes out right away.
        }
        is UploadResult.Rejected -> {
          // The client is wrong, not the network -- retrying would re-send the same bytes.
          Log.w(TAG, "batch rejected with HTTP ${result.status}; discarding ${batch.size} fixes")
          // The loop continues after discarding, so the batches behind a rejected one still go
          // out.
          queue.drop(batch.size)
          lastError = "rejected_${result.status}"
        }
        is UploadResult.NeedsToken -> {
          // The server refused our credential: ask for a new token and wait for it.
          lastError = "token"
          askForToken()
          emitStatus()
          return
        }
        is UploadResult.Refused -> {
          // The server refuses this sender: report it and request a stop.
          lastError = "refused_${result.status}"
          listener?.onRefused(result.status)
          emitStatus()
          stopRequested?.invoke()
          return
        }
        is UploadResult.Retry -> {
          lastError = result.reason
          // Successive failures wait 5,000, 10,000, 20,000, 40,000 and then 60,000 ms on every
          // later retry.
          backoffMs = if (backoffMs == 0L) 5_000L else minOf(backoffMs * 2, MAX_BACKOFF_MS)
          emitStatus()
          scheduleFlush(backoffMs)
          return
        }
      }
    }
    emitStatus()
  }

  private fun askForToken() {
    needsToken = true
    // Ask the listener at most once a minute.
    val now = SystemClock.elapsedRealtime()
    // A zero value means never asked. updateToken resets it, so the next missing-token case asks
    // at once.
    if (tokenAskedAt == 0L || now - tokenAskedAt > 60_000L) {
      tokenAskedAt = now
      listener?.onTokenRequired()
    }
  }

  private fun emitStatus() {
    listener?.onStatus(status())
  }
}
