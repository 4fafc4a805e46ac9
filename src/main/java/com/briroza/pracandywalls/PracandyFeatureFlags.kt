/*
 * Extends the new-architecture defaults, passing true to the base, and turns on Fabric rendering
 * and interop, TurboModules, shadow-node state on clone, and Android touch sweeping.
 */
package com.briroza.pracandywalls

import com.facebook.react.internal.featureflags.ReactNativeNewArchitectureFeatureFlagsDefaults

internal class PracandyFeatureFlags : ReactNativeNewArchitectureFeatureFlagsDefaults(true) {
  override fun enableFabricRenderer(): Boolean = true
  override fun sweepActiveTouchOnChildNativeGesturesAndroid(): Boolean = true
  override fun useFabricInterop(): Boolean = true
  override fun useShadowNodeStateOnClone(): Boolean = true
  override fun useTurboModules(): Boolean = true
}
