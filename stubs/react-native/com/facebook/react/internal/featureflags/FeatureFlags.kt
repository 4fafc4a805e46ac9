// Stand-in for React Native's feature flags: React Native's native libraries can't load on this
// JVM. Only the flags this app sets are kept.
package com.facebook.react.internal.featureflags

/** React Native's new-architecture defaults: Fabric, TurboModules and interop; every other flag off. */
open class ReactNativeNewArchitectureFeatureFlagsDefaults(private val newArchitectureEnabled: Boolean = true) {
  open fun enableFabricRenderer(): Boolean = newArchitectureEnabled

  open fun useTurboModules(): Boolean = newArchitectureEnabled

  open fun useFabricInterop(): Boolean = newArchitectureEnabled

  open fun sweepActiveTouchOnChildNativeGesturesAndroid(): Boolean = false

  open fun useShadowNodeStateOnClone(): Boolean = false
}

object ReactNativeFeatureFlags {
  private var provider = ReactNativeNewArchitectureFeatureFlagsDefaults(false)

  @JvmStatic
  fun dangerouslyForceOverride(provider: ReactNativeNewArchitectureFeatureFlagsDefaults) {
    this.provider = provider
  }

  @JvmStatic fun enableFabricRenderer(): Boolean = provider.enableFabricRenderer()

  @JvmStatic fun useTurboModules(): Boolean = provider.useTurboModules()

  @JvmStatic fun useFabricInterop(): Boolean = provider.useFabricInterop()

  @JvmStatic
  fun sweepActiveTouchOnChildNativeGesturesAndroid(): Boolean =
      provider.sweepActiveTouchOnChildNativeGesturesAndroid()

  @JvmStatic fun useShadowNodeStateOnClone(): Boolean = provider.useShadowNodeStateOnClone()
}
