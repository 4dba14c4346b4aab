/*
 * Writes a debug-level Logcat message under the shared tag held in Constant.logTag.
 */
package com.soldavex.lawer.util

import android.util.Log

object LogUtil {

  fun d(msg: String) {
    Log.d(Constant.logTag, msg)
  }
}
