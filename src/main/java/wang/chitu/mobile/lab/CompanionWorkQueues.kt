/*
 * Three fixed-size thread pools with bounded queues: one thread for storage, two for network, one
 * for files. When a lane's threads are busy and its queue is full, `AbortPolicy` makes submit
 * throw `RejectedExecutionException`.
 */
package wang.chitu.mobile.lab

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** 伴随能力按用途拆分的有界工作队列。 */
class CompanionWorkQueues {
  val storage = lane("storage", 1, 32)
  val network = lane("network", 2, 8)
  val files = lane("files", 1, 16)

  private fun lane(name: String, threads: Int, capacity: Int): ThreadPoolExecutor {
    // A counter per lane, so thread names count up from 1.
    val sequence = AtomicInteger()
    return ThreadPoolExecutor(
      threads, threads, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(capacity),
      ThreadFactory { runnable -> Thread(runnable, "chitu-companion-$name-${sequence.incrementAndGet()}").apply { isDaemon = true } },
      ThreadPoolExecutor.AbortPolicy(),
    )
  }

  /**
   * Stops new submissions; queued tasks still run and this does not wait for them.
   */
  fun shutdown() {
    storage.shutdown()
    network.shutdown()
    files.shutdown()
  }
}
