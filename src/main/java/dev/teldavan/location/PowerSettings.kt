/*
 * Answers what may hold back the app's background work and opens the screens that change it. The
 * checks ask PowerManager and ActivityManager directly. The open functions hand their candidate
 * intents, in order of preference, to open(), which starts the first one the package manager
 * resolves. When none resolves, open() returns false, so a device without such a screen gives
 * false rather than an ActivityNotFoundException.
 */
package dev.teldavan.location

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * What the system and the device's maker do to background work, and the screens that change it.
 * The screens are opened from the app's context, so each starts a new task.
 */
internal object PowerSettings {
  /** The makers' auto-start screens, for the makers that have one. */
  private val AUTOSTART = listOf(
    ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
    ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
    ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
    ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
  )

  fun isIgnoringBatteryOptimizations(ctx: Context): Boolean =
    (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

  /**
   * isBackgroundRestricted exists from API 28 (P). Below that level the && stops early and the
   * answer is false.
   */
  fun isBackgroundRestricted(ctx: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
      (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted

  fun manufacturer(): String = Build.MANUFACTURER

  fun hasAutostartSettings(ctx: Context): Boolean = autostartIntent(ctx) != null

  /** The request to ignore optimizations for this app, else the list of them. */
  fun openBatteryOptimization(ctx: Context): Boolean = open(
    ctx,
    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")),
    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
  )

  fun openAutostart(ctx: Context): Boolean = open(ctx, autostartIntent(ctx))

  /**
   * The first screen installed on this device wins. With none installed this is null, so
   * hasAutostartSettings is false and openAutostart returns false.
   */
  private fun autostartIntent(ctx: Context): Intent? =
    AUTOSTART.map { Intent().setComponent(it) }.firstOrNull { resolves(ctx, it) }

  private fun resolves(ctx: Context, intent: Intent) = ctx.packageManager.resolveActivity(intent, 0) != null

  /** Starts the first intent that resolves; false when none does. */
  private fun open(ctx: Context, vararg intents: Intent?): Boolean {
    // Null candidates, such as an absent auto-start screen, are dropped before resolving.
    val intent = intents.filterNotNull().firstOrNull { resolves(ctx, it) } ?: return false
    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return true
  }
}
