// Stand-in for React Native's ReactActivity: no JVM artifact of React Native is served. It keeps
// only what the rider app calls: the delegate is made in onCreate and back goes to the default.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  private ReactActivityDelegate mDelegate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  /**
   * In this stub, back goes straight to Activity, whereas React Native's ReactActivity offers it
   * to the delegate first.
   */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** The Activity's own back. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
