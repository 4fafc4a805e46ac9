/*
 * Runs the React Native UI as an Android activity, showing the JS root component registered as
 * "PracandyWalls" through the default delegate.
 */
package com.briroza.pracandywalls

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "PracandyWalls"

  /**
   * The delegate gets the name returned above and the fabricEnabled flag, so that string must
   * match the name the JS side registers.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          fabricEnabled,
      )
}
