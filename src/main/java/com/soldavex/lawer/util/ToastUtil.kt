/*
 * Shows a short toast using the application Context from ContextUtil.
 */
package com.soldavex.lawer.util

import android.widget.Toast

object ToastUtil {

  fun show(msg: String) {
    Toast.makeText(ContextUtil.context, msg, Toast.LENGTH_SHORT).show()
  }
}
