/*
 * Plain JVM tests of the pet rules: parsing a JSON pack, choosing primary and bonus animations,
 * frame timing, the player, the idle rhythm, on-screen frame boxes and the sprite scale. Packs are
 * built from JSON text by anim and pack. Animations for the clock and player are built directly by
 * a. Seeded Random instances keep the player and rhythm results repeatable.
 */
package wang.chitu.mobile.lab.pet

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PetRulesTest {
  /**
   * Builds one JSON animation entry. It defaults to a 10×10 box at the origin, 20-pixel square
   * cells in 2 columns, and two frames of 100 and 200 ms.
   */
  private fun anim(name: String, box: String = """{"x":0,"y":0,"w":10,"h":10}""", cell: Int = 20, cellH: Int = cell, frames: String = """[{"i":0,"ms":100},{"i":1,"ms":200}]""") =
    """"$name":{"sheet":"$name.png","box":$box,"frameW":$cell,"frameH":$cellH,"cols":2,"frames":$frames}"""

  /**
   * Wraps the entries in a schema-1 pack with scale 2 and a 40×40 canvas. rest is pasted raw after
   * the animations object, so it must begin with a comma.
   */
  private fun pack(animations: String, rest: String = "") =
    PetPack.parse("""{"schema":1,"id":"p","scale":2,"canvas":{"w":40,"h":40},"animations":{$animations}$rest}""")

  /**
   * Builds an animation directly with 10×10 cells, 2 columns and a 5×5 box. The default frames are
   * cell 0 for 100 ms, then cell 1 for 200 ms, 300 ms in all.
   */
  private fun a(name: String, loop: Boolean = true, vararg frames: Pair<Int, Int> = arrayOf(0 to 100, 1 to 200)) =
    PetAnimation(name, "$name.png", 10, 10, 2, PetBox(0f, 0f, 5f, 5f), frames.map { PetFrame(it.first, it.second) }, loop)

  @Test fun parseRefusesMissingReferencesBadCellsAndEmptyFrames() {
    assertEquals("idle", pack(anim("idle")).primary("idle", 0).name)
    // A state or reaction naming an animation that does not exist makes the whole parse throw.
    assertThrows(PetPackException::class.java) { pack(anim("idle"), ""","states":{"idle":["nope"]}""") }
    assertThrows(PetPackException::class.java) { pack(anim("idle"), ""","reactions":{"drag":"nope"}""") }
    // A 21-pixel cell is refused where the default 20 parses.
    assertThrows(PetPackException::class.java) { pack(anim("idle", cell = 21)) }
    assertThrows(PetPackException::class.java) { pack(anim("idle", frames = "[]")) }
    // Schema 2 is refused outright.
    assertThrows(PetPackException::class.java) { PetPack.parse("""{"schema":2}""") }
  }

  @Test fun primaryAndBonusFallBackAsDeclared() {
    val p = pack(listOf("idle", "work", "hot", "extra").joinToString(",") { anim(it) },
      ""","states":{"idle":["idle"],"working":["work","extra"]},"tiers":{"working":[{"min":3,"anim":"hot"}]}""")
    // The tier with min 3 wins at count 3 but not at 2. A state with no entry, such as "thinking",
    // falls back to idle.
    assertEquals("hot", p.primary("working", 3).name)
    assertEquals("work", p.primary("working", 2).name)
    assertEquals("idle", p.primary("thinking", 0).name)
    // With no declared bonus, the animations listed after the first ("extra") form the bonus, at
    // chance 1/3. At tier count 3 there is no bonus.
    assertNull(p.bonusOf("working", 3))
    assertEquals(listOf("extra"), p.bonusOf("working", 0)!!.anims.map { it.name })
    assertEquals(1f / 3f, p.bonusOf("working", 0)!!.chance)
    assertNull(p.bonusOf("idle", 0))
    // Once a "bonus" section is declared, states without their own entry get none. The declared
    // chance of 2 reads back as 1.
    val declared = pack(anim("idle") + "," + anim("work"), ""","states":{"working":["idle","work"]},"bonus":{"idle":{"anims":["work"],"chance":2}}""")
    assertNull(declared.bonusOf("working", 0))
    assertEquals(1f, declared.bonusOf("idle", 0)!!.chance)
  }

  @Test fun frameClockWalksLoopsAndStopsAtTheEndOfOneShots() {
    val loop = a("loop")
    // The loop lasts 300 ms. At 350 it wraps to 50, which is in frame 0; 150 falls in frame 1
    // (100..300). The next boundary is 300 + 100 = 400, which is 50 ms away.
    assertEquals(0, FrameClock.frameAt(loop, 350))
    assertEquals(1, FrameClock.frameAt(loop, 150))
    assertEquals(400L, FrameClock.nextBoundary(loop, 350))
    assertEquals(50L, FrameClock.nextChange(loop, 350))
    val once = a("once", false)
    // A one-shot stays on its last frame past its end and reports no further change.
    assertEquals(1, FrameClock.frameAt(once, 900))
    assertNull(FrameClock.nextChange(once, 300))
    // Frames that share a cell are skipped over to the next real change.
    assertEquals(300L, FrameClock.nextChange(a("same", true, 0 to 100, 0 to 200, 1 to 100), 0))
  }

  @Test fun playerAlternatesCalmInterludesPlaysOneShotReactionsAndHoldsStillWhenReduced() {
    val idle = a("idle")
    val blink = a("blink")
    // A fixed seed keeps the drawn gap the same on every run.
    val player = PetPlayer(Random(7))
    // The blink is given 500 and weight 1. The test expects the blink to last 500 ms before idle
    // returns.
    player.setState(idle, listOf(PetIdleItem(blink, 500, 1)), null, 0)
    val waiting = player.frame(0)!!
    assertEquals("idle", waiting.anim.name)
    // The first frame's nextInMs is the wait before the interlude, drawn within the rhythm's
    // bounds.
    val gap = waiting.nextInMs!!
    assertTrue(gap in IdleRhythm.MIN_GAP_MS..IdleRhythm.MAX_GAP_MS)
    assertEquals("blink", player.frame(gap)!!.anim.name)
    assertEquals("idle", player.frame(gap + 500)!!.anim.name)

    val reaction = a("drag", false)
    // The 300 ms reaction starts at 1000. At 1100 it is in frame 1, whose end at 1300 is 200 ms
    // off. At 1300 it is over, idle resumes and reacting clears.
    player.react(reaction, false, 1000)
    assertEquals("drag", player.frame(1100)!!.anim.name)
    assertEquals(200L, player.frame(1100)!!.nextInMs)
    assertEquals("idle", player.frame(1300)!!.anim.name)
    assertTrue(!player.reacting)

    // With still set, even at 150 ms the frame stays at 0 with no next time.
    player.still = true
    player.setState(a("work"), null, null, 0)
    assertEquals(PetPlayer.Frame(a("work"), 0, null), player.frame(150))
  }

  @Test fun idleRhythmKeepsItsGapsAndWeights() {
    val rhythm = IdleRhythm(Random(3))
    // Every one of 200 drawn gaps must fall within 8 to 15 seconds.
    repeat(200) { assertTrue(rhythm.nextDelayMs() in 8_000L..15_000L) }
    assertNull(rhythm.pick(emptyList()))
    val heavy = PetIdleItem(a("heavy"), 1, 3)
    val light = PetIdleItem(a("light"), 1, 1)
    // Weights 3:1 give about 3000 of 4000 picks to heavy. The band 2800..3200 allows for chance.
    val picks = (1..4000).map { rhythm.pick(listOf(heavy, light)) }
    assertTrue(picks.count { it == heavy } in 2800..3200)
  }

  @Test fun frameBoxesPlaceAnimationsAroundTheRestBox() {
    val p = pack(anim("idle") + "," + anim("drag", box = """{"x":-4,"y":0,"w":14,"h":12}""", cell = 28, cellH = 24) + "," +
      anim("roam", box = """{"x":0,"y":0,"w":10,"h":16}""", cellH = 32),
      ""","states":{"idle":["idle"],"working":["roam"]},"reactions":{"drag":"drag"}""")
    // FramePx holds left, top, right and bottom in pixels relative to the rest box, times the
    // scale. The rest box 10×10 gives (0,0,20,20). Drag at x -4, width 14, height 12 gives
    // (-8,0,20,24). Roam of height 16 gives bottom 32.
    val frames = PetFrames.of(p, PetBox(0f, 0f, 10f, 10f), 2f)
    assertEquals(FramePx(0, 0, 20, 20), frames.rest)
    assertEquals(FramePx(-8, 0, 20, 24), frames.held)
    assertEquals(frames.held, frames.frameFor(p.reaction("drag"), holding = false))
    // The drag animation is held, never grown; idle stays inside the rest box.
    assertEquals(setOf("roam"), frames.grown.keys)
    assertEquals(FramePx(0, 0, 20, 32), frames.frameFor(p.primary("working", 0), holding = false))
    assertEquals(frames.rest, frames.frameFor(p.primary("idle", 0), holding = false))
    // The box sits 2 units right of the rest box, so left is 2 × 2.5 = 5. Right is 5 × 2.5 = 12.5
    // and bottom is 2.5; they come out as 13 and 3.
    assertEquals(FramePx(5, 0, 13, 3), PetFrames(PetBox(10f, 0f, 1f, 1f), 2.5f, null).place(PetBox(12f, 0f, 3f, 1f)))
  }

  @Test fun perLogicalIsCappedByTheScreenAndLoweredUnderTheBudget() {
    val sheet = a("big").copy(box = PetBox(0f, 0f, 100f, 100f))
    // 2.3 on the screen yields 3. Under a budget of 2·4·100·2·100·2 = 320,000 the result drops to
    // 2. A budget of 1 still leaves 1.
    assertEquals(3, PetSprites.perLogicalFor(4, 2.3f, sheet, Int.MAX_VALUE))
    assertEquals(2, PetSprites.perLogicalFor(4, 4f, sheet, 2 * 4 * 100 * 2 * 100 * 2))
    assertEquals(1, PetSprites.perLogicalFor(4, 4f, sheet, 1))
  }
}
