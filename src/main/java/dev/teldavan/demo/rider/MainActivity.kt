/*
 * Hosts the React Native root component registered as "main" in an Android activity. Its delegate
 * is a default delegate wrapped by the Expo wrapper, with Fabric turned on or off by the
 * new-architecture entry point flag.
 */
package dev.teldavan.demo.rider

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  // Saved state is deliberately not restored.
  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled = DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {}
    )
  }

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and lower, back sends the task to the background instead of finishing it; the
    // default back handling runs only if that move fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
