/*
 * Tests EventClock's settle and pause. The waits run on a pool thread while the main looper's
 * clock is pushed forward 20 ms at a time, until the wait returns.
 */
package wang.chitu.mobile.lab.phone

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wang.chitu.mobile.lab.phone.a11y.EventClock

@RunWith(RobolectricTestRunner::class)
class EventClockTest {
  private val clock = EventClock()

  /** Runs [block] off the main looper while Robolectric's clock moves 20 ms each step. */
  private fun <T> elsewhere(block: () -> T): T {
    val future = CompletableFuture.supplyAsync(block)
    while (!future.isDone) {
      // Advancing the looper lets the clock's timeouts pass. The short sleep gives the worker
      // thread time to notice.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(2)
    }
    return future.get()
  }

  @Test fun settleWaitsForTheFirstEventAndThenForQuiet() {
    val since = clock.count
    val waiting = CompletableFuture.supplyAsync { clock.settle(since, 1_000, 200, 3_000) }
    // The single tick comes about 50 ms of real time after waiting starts. settle then returns
    // true once quiet follows.
    Thread.sleep(50)
    clock.tick("com.example")
    while (!waiting.isDone) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(2)
    }
    assertTrue(waiting.get())
    assertEquals("com.example", clock.lastPackage)
  }

  @Test fun settleGivesUpWithoutAnEventOrWhenCancelledAndNeverBlocksTheMainLooper() {
    // With no tick at all, settle gives up and returns false.
    assertFalse(elsewhere { clock.settle(clock.count, 300, 100, 1_000) })
    // The trailing lambda answering true cancels the wait despite the minute-long limits.
    assertFalse(elsewhere { clock.settle(clock.count, 60_000, 100, 120_000) { true } })
    // Called on the main thread itself, settle returns false instead of waiting.
    assertFalse(clock.settle(clock.count, 60_000, 100, 120_000))
    var polls = 0
    // pause keeps polling its lambda until it answers true, here on the fourth poll.
    elsewhere { clock.pause(60_000) { ++polls > 3 } }
    assertTrue(polls > 3)
  }
}
