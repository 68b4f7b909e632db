/*
 * Two Robolectric tests with native graphics for the pet view. The first mounts "ChiTuDeepy"
 * through the JS bridge and samples the centre pixel of a snapshot after each prop update, until
 * the view is dropped. The second loads sprites directly and checks a portrait cut from one
 * state's sheet.
 */
package wang.chitu.mobile.lab.pet

import android.graphics.Color
import wang.chitu.mobile.lab.JsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChiTuDeepyTest {
  private val bridge = JsBridge.launch()
  /**
   * Reads the single middle pixel of a fresh snapshot. For a 100×100 view that is (50, 50);
   * integer division rounds odd sizes down.
   */
  private fun centre(view: android.view.View) = bridge.snapshot(view).let { it.getPixel(it.width / 2, it.height / 2) }

  @Test fun theMountedViewDrawsEachStateSheetAndDropDisposesIt() {
    val view = bridge.mount("ChiTuDeepy", mapOf("state" to "working"))
    assertEquals(Color.rgb(230, 120, 30), centre(view))
    bridge.host.updateView("ChiTuDeepy", view, mapOf("state" to "sleeping"))
    // The state change is sampled only after pumping 400 ms. Hiding below is sampled with no pump
    // at all.
    bridge.pump(400)
    assertEquals(Color.rgb(40, 50, 120), centre(view))
    bridge.host.updateView("ChiTuDeepy", view, mapOf("visible" to false))
    assertEquals(Color.TRANSPARENT, centre(view))
    // A null prop applies the declared default: visible again.
    bridge.host.updateView("ChiTuDeepy", view, mapOf("visible" to null))
    bridge.pump(200)
    assertEquals(Color.rgb(40, 50, 120), centre(view))
    bridge.host.dropView("ChiTuDeepy", view)
    assertEquals(Color.TRANSPARENT, centre(view))
  }

  @Test fun portraitLiftsTheFirstFrameOfAStateAndRefusesUnknownPets() {
    // The lambda handed to the loader strips a leading "assets/" from each path it receives.
    val sprites = PetSprites(RuntimeEnvironment.getApplication()) { it.removePrefix("assets/") }
    // The !! fails the test at once if no portrait comes back for this pet and state.
    val portrait = sprites.portrait("deepy-whale", "error", 64)!!
    assertEquals(64, portrait.width)
    // (32, 32) is the centre of the requested 64-pixel portrait.
    assertEquals(Color.rgb(210, 40, 40), portrait.getPixel(32, 32))
    assertNull(sprites.portrait("other-pet", "idle", 64))
  }
}
