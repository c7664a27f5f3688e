// Stand-in for Expo modules core's AppContext: only the React context that modules read.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
