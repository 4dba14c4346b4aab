/*
 * Runs a callback after a delay, on a newly started thread.
 */
package com.soldavex.lawer.util

object TimeUtil {

  fun delay(ms: Long, callback: () -> Unit) {
    Thread {
      Thread.sleep(ms)
      // The callback runs on that background thread, not the main thread.
      callback()
    }.start()
  }

  fun delay(callback: () -> Unit) {
    delay(1000, callback)
  }
}
