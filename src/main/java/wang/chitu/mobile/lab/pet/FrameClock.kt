package wang.chitu.mobile.lab.pet

// Pure timeline arithmetic for sampling animation frames.
object FrameClock {
  /** Index into [anim.frames] for [elapsedMs] after the animation's start. */
  fun frameAt(anim: PetAnimation, elapsedMs: Long): Int {
    val total = anim.totalMs
    // A zero-length timeline stays on the first frame.
    if (total <= 0) return 0
    if (!anim.loop && elapsedMs >= total) return anim.frames.lastIndex
    // Negative time counts as the start. For example, with frames of 100 and 200 ms, 350 ms wraps
    // to 50, which is index 0.
    var remainder = if (elapsedMs < 0) 0 else elapsedMs % total
    for ((index, frame) in anim.frames.withIndex()) {
      if (remainder < frame.ms) return index
      remainder -= frame.ms
    }
    return anim.frames.lastIndex
  }

  /** The next rendered-frame boundary strictly after [elapsedMs]. */
  fun nextBoundary(anim: PetAnimation, elapsedMs: Long): Long? {
    val total = anim.totalMs
    if (total <= 0) {
      return null
    }
    val clamped = elapsedMs.coerceAtLeast(0)
    if (!anim.loop && clamped >= total) {
      return null
    }
    // Start of the current loop. For example, with a 300 ms total and 350 ms elapsed, the walk
    // starts at 300 and returns 400.
    var loopStart = (clamped / total) * total
    for (frame in anim.frames) {
      loopStart += frame.ms
      if (loopStart > clamped) {
        return loopStart
      }
    }
    return (clamped / total + 1) * total
  }

  /**
   * Ms from [elapsedMs] until the rendered cell changes; if no change is found within one
   * pass over the frames, ms until the next frame boundary. Null when the animation ends.
   */
  fun nextChange(anim: PetAnimation, elapsedMs: Long): Long? {
    val current = frameAt(anim, elapsedMs)
    var now = elapsedMs
    // Bounded to one pass so that a run of frames sharing one cell cannot loop forever.
    repeat(anim.frames.size) {
      val boundary = nextBoundary(anim, now) ?: return null
      now = boundary
      if (anim.frames[frameAt(anim, now)].cell != anim.frames[current].cell) {
        return now - elapsedMs
      }
    }
    return nextBoundary(anim, elapsedMs)?.let { it - elapsedMs }
  }
}
