package wang.chitu.mobile.lab.pet

import kotlin.random.Random

/**
 * The idle interlude clock: decides when the next idle behavior plays (8–15 s gaps)
 * and which one (weighted choice from the given pool).
 */
class IdleRhythm(private val random: Random = Random.Default) {
  /**
   * nextLong's bound is exclusive, so +1 makes 15000 reachable; the result is 8000..15000
   * inclusive.
   */
  fun nextDelayMs(): Long = MIN_GAP_MS + random.nextLong(MAX_GAP_MS - MIN_GAP_MS + 1)

  fun pick(pool: List<PetIdleItem>): PetIdleItem? {
    if (pool.isEmpty()) return null
    // The weights must sum to more than zero, or nextInt throws. A cumulative walk: weights 3 and
    // 1 give the first item 3 chances in 4.
    var dice = random.nextInt(pool.sumOf { it.weight })
    for (item in pool) {
      if (dice < item.weight) return item
      dice -= item.weight
    }
    return pool.last()
  }

  companion object {
    const val MIN_GAP_MS: Long = 8_000L
    const val MAX_GAP_MS: Long = 15_000L
  }
}
