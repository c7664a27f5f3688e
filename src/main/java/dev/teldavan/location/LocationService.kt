/*
 * Runs tracking as a location-type foreground service. Each onStartCommand reloads the stored
 * Config, posts the notification, points LocationEngine's stop request at stop() and attaches the
 * engine. When no config is stored, the service stops itself instead. stop() detaches the engine
 * with its queue cleared and clears the config before stopping the service, whose onDestroy then
 * detaches again without clearing. A destroy by the system alone keeps both the config and the
 * queue.
 */
package dev.teldavan.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.IBinder

/**
 * The foreground service that keeps tracking alive: it shows the notification and runs
 * [LocationEngine] with the stored [Config].
 */
class LocationService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * START_STICKY lets the system recreate the service after killing it. The config is always read
   * from storage and never from the intent, so such a restart resumes with the last settings.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val cfg = Config.load(this)
    if (cfg == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A null intent means the system restarted the service by itself: the resume texts apply.
    val notification = notification(this, cfg, resumed = intent == null)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    // A refusal by the server stops tracking as stop() does.
    LocationEngine.stopRequested = { stop(applicationContext) }
    // stopRequested is set before attach, so it is already in place for any upload that attach
    // sets going.
    LocationEngine.attach(this, cfg)
    return START_STICKY
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    // The queue stays on disk for the next start.
    LocationEngine.detach(clearQueue = false)
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "teldavan_location"
    private const val NOTIFICATION_ID = 7301

    /**
     * From API 26, a service started while the app may be in the background has to go through
     * startForegroundService. That commits onStartCommand to calling startForeground soon after.
     */
    fun start(ctx: Context) {
      val intent = Intent(ctx, LocationService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
    }

    /**
     * Clearing the config means a later system restart of the service finds none and stops itself
     * at once.
     */
    fun stop(ctx: Context) {
      LocationEngine.detach(clearQueue = true)
      Config.clear(ctx)
      ctx.stopService(Intent(ctx, LocationService::class.java))
    }

    /** Posts the notification again from the stored config, after its texts or colour changed. */
    fun refreshNotification(ctx: Context) {
      val cfg = Config.load(ctx) ?: return
      manager(ctx).notify(NOTIFICATION_ID, notification(ctx, cfg, resumed = false))
    }

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * On API 26 and later the channel is created on every build. Creating an existing channel
     * again keeps its importance but takes the new name, so a changed channelName shows up.
     */
    private fun notification(ctx: Context, cfg: Config, resumed: Boolean): Notification {
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager(ctx).createNotificationChannel(
          NotificationChannel(CHANNEL_ID, cfg.channelName, NotificationManager.IMPORTANCE_LOW)
        )
        Notification.Builder(ctx, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION") Notification.Builder(ctx)
      }
      builder
        .setSmallIcon(R.drawable.teldavan_location_notification)
        .setContentTitle(if (resumed) cfg.resumeTitle else cfg.title)
        .setContentText(if (resumed) cfg.resumeBody else cfg.body)
        .setOngoing(true)
      // Color.parseColor takes forms such as "#0A7E3C" and throws IllegalArgumentException for one
      // it cannot parse. A null colour keeps the system default.
      cfg.color?.let { builder.setColor(Color.parseColor(it)) }
      // A tap opens the app.
      ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
        builder.setContentIntent(PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE))
      }
      return builder.build()
    }
  }
}
