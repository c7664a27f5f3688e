// Stand-in for React Native's ReactActivityDelegate: it holds the activity and the name of the
// component it would render, and records the state it was created with.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {

  private final Activity mActivity;
  private final String mMainComponentName;
  private Bundle mCreatedWith;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  /**
   * This stub only records the state, whereas React Native's delegate loads the app here.
   */
  public void onCreate(Bundle savedInstanceState) {
    mCreatedWith = savedInstanceState;
  }

  /** The state handed to onCreate: null when nothing is restored. */
  public Bundle getCreatedWith() {
    return mCreatedWith;
  }
}
