/*
 * Holds one shared string constant used as a log tag.
 */
package com.soldavex.lawer.util

object Constant {

  const val logTag = "xiaoyh"
}
