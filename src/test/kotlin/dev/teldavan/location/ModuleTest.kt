/*
 * Checks the module's JS-facing calls through the Harness host. A start or setMode with an unknown
 * mode rejects with a coded error and leaves the config and service untouched, and setMode before
 * start rejects as not running. getPowerStatus reports the device's power state, and the two open
 * calls return whether a settings screen was started. A screen counts only once Robolectric's
 * package manager has been told to resolve it, through addResolveInfoForIntent or
 * addActivityIfNotPresent. rejection() returns the CodedException's code, so the tests compare
 * codes rather than messages.
 */
package dev.teldavan.location

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.exception.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own Harness, which tearDown
   * closes.
   */
  private val h = Harness()
  private val xiaomi = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")

  @After fun tearDown() = h.close()

  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(CodedException::class.java) { h.host.call(function, *args) }.code

  private fun resolvable(intent: Intent) = shadowOf(h.app.packageManager).addResolveInfoForIntent(
    intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" } }
  )

  @Test fun unknownModesAndSetModeBeforeStartReject() {
    assertEquals("ERR_TELDAVAN_LOCATION_MODE", rejection("start", h.options(mode = "turbo")))
    assertNull(Config.load(h.app))
    assertNull(shadowOf(h.app).nextStartedService)
    assertEquals("ERR_TELDAVAN_LOCATION_NOT_RUNNING", rejection("setMode", "idle"))

    h.start()
    assertEquals("ERR_TELDAVAN_LOCATION_MODE", rejection("setMode", "turbo"))
    assertEquals(Mode.ACTIVE, Config.load(h.app)!!.mode)
  }

  @Test fun getPowerStatusReadsTheDevice() {
    shadowOf(h.app.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .setIgnoringBatteryOptimizations(h.app.packageName, true)
    shadowOf(h.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setBackgroundRestricted(true)
    ShadowBuild.setManufacturer("Xiaomi")
    // With the maker set but no screen installed, hasAutostartSettings is false, because the check
    // looks for the screen rather than the maker's name.
    assertEquals(false, (h.host.call("getPowerStatus") as Map<*, *>)["hasAutostartSettings"])
    shadowOf(h.app.packageManager).addActivityIfNotPresent(xiaomi)

    assertEquals(
      mapOf("ignoringBatteryOptimizations" to true, "backgroundRestricted" to true,
        "manufacturer" to "Xiaomi", "hasAutostartSettings" to true),
      h.host.call("getPowerStatus"),
    )
  }

  @Test fun openBatteryOptimizationSettingsOpensTheRequestElseTheList() {
    // Nothing resolves yet, so the call gives false. Once only the list resolves, the list is
    // opened. After the request resolves too, the request wins, since it is first in
    // PowerSettings' order.
    assertEquals(false, h.host.call("openBatteryOptimizationSettings"))
    resolvable(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    assertEquals(true, h.host.call("openBatteryOptimizationSettings"))
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(h.app).nextStartedActivity.action)

    resolvable(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${h.app.packageName}")))
    assertEquals(true, h.host.call("openBatteryOptimizationSettings"))
    val opened = shadowOf(h.app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
    // Only the NEW_TASK bit is compared, so other flags may also be set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test fun openAutostartSettingsOpensTheMakersScreen() {
    assertEquals(false, h.host.call("openAutostartSettings"))
    shadowOf(h.app.packageManager).addActivityIfNotPresent(xiaomi)

    assertEquals(true, h.host.call("openAutostartSettings"))
    assertEquals(xiaomi, shadowOf(h.app).nextStartedActivity.component)
  }
}
