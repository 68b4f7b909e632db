// Stand-in for React Native 0.81's headless JS tasks. There is no JavaScript to run here, so a
// started task is only recorded until it is finished.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long = 0,
  val isAllowedInForeground: Boolean = false,
)

class HeadlessJsTaskContext private constructor() {
  private val ids = AtomicInteger()
  /** The tasks started and not yet finished, by id. */
  val runningTasks = ConcurrentHashMap<Int, HeadlessJsTaskConfig>()

  fun startTask(config: HeadlessJsTaskConfig): Int = ids.incrementAndGet().also { runningTasks[it] = config }

  fun finishTask(id: Int) {
    checkNotNull(runningTasks.remove(id)) { "task $id is not running" }
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      synchronized(instances) { instances.getOrPut(context) { HeadlessJsTaskContext() } }
  }
}
