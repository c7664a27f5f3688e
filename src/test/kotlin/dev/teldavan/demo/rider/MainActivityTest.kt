/*
 * Checks MainActivity under Robolectric: its theme, and that its delegate is Expo's wrapper around
 * a DefaultReactActivityDelegate for "main" with Fabric on. It also checks that no saved state
 * reaches the delegate and what back does at each API level. onApi overwrites
 * Build.VERSION.SDK_INT by reflection for one block and restores it in finally, so a failing
 * assertion still leaves the level right for other tests.
 */
package dev.teldavan.demo.rider

import android.os.Build
import android.os.Bundle
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun onApi(level: Int, block: () -> Unit) {
    val actual = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    try { block() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", actual) }
  }

  @Test fun launchAppliesTheThemeAndWrapsTheDelegateForMain() {
    val activity = launch()

    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    val inner = wrapper.delegate as DefaultReactActivityDelegate
    assertEquals("main", wrapper.mainComponentName)
    assertEquals("main", inner.mainComponentName)
    assertTrue(inner.fabricEnabled)
  }

  @Test fun savedStateIsNotRestored() {
    // ReactActivity passes its onCreate argument on to the delegate. A null createdWith despite a
    // saved Bundle therefore means MainActivity hands null up.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle().apply { putString("screen", "ride") }).get()
    assertNull((activity.reactActivityDelegate as ReactActivityDelegateWrapper).delegate.createdWith)
  }

  /**
   * At API 30, back should move the task behind instead of finishing, so the activity stays alive.
   */
  @Test fun backOnApi30MovesTheTaskToTheBackground() = onApi(30) {
    val activity = launch()
    activity.onBackPressed()

    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }

  @Test fun backAboveApi30IsTheDefault() {
    val activity = launch()
    activity.onBackPressed()

    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }
}
