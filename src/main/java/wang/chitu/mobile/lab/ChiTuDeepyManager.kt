/*
 * Exposes `ChiTuDeepyView` to React Native as the native component "ChiTuDeepy". It maps three
 * props onto view setters and disposes of the view when React drops it.
 */
package wang.chitu.mobile.lab

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import wang.chitu.mobile.lab.pet.ChiTuDeepyView

class ChiTuDeepyManager : SimpleViewManager<ChiTuDeepyView>() {
  override fun getName() = "ChiTuDeepy"

  override fun createViewInstance(context: ThemedReactContext) = ChiTuDeepyView(context)

  @ReactProp(name = "state")
  fun state(view: ChiTuDeepyView, value: String?) {
    // A null or unset state falls back to "idle".
    view.setPetState(value ?: "idle")
  }

  @ReactProp(name = "visible", defaultBoolean = true)
  fun visible(view: ChiTuDeepyView, value: Boolean) {
    view.setPetVisible(value)
  }

  /**
   * Motion stays reduced unless JS explicitly passes false.
   */
  @ReactProp(name = "reduceMotion", defaultBoolean = true)
  fun reduceMotion(view: ChiTuDeepyView, value: Boolean) {
    view.setReducedMotion(value)
  }

  override fun onDropViewInstance(view: ChiTuDeepyView) {
    // The view is disposed before the base class finishes dropping it.
    view.dispose()
    super.onDropViewInstance(view)
  }
}
