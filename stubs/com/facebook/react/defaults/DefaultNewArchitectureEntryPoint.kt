// Stand-in for React Native's DefaultNewArchitectureEntryPoint: only whether Fabric is on.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /**
   * This stub fixes the value at true, whereas React Native's starts false and is set by load().
   */
  @JvmStatic
  var fabricEnabled: Boolean = true
    private set
}
