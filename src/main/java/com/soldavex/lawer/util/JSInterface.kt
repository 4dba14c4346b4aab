/*
 * Exposes a method to page JavaScript that launches another app by package name. When the launch
 * fails, it shows a dialog that can call back into the page.
 */
package com.soldavex.lawer.util

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.just.agentweb.AgentWeb

class JSInterface(private val mAgentWeb: AgentWeb, private val context: Context) {

  @JavascriptInterface
  fun gotoDJ() {
    // Any exception from launching, such as when that package is not installed, leads to the
    // dialog instead.
    try {
      context.startActivity(
          context.packageManager.getLaunchIntentForPackage("cn.cucsi.global.huachuandangjian"))
    } catch (e: Exception) {
      // JavaScript interface calls arrive off the main thread, so the dialog is posted to the main
      // looper.
      Handler(Looper.getMainLooper()).post {
        // Confirming calls the page's downloadDJ JavaScript function. Cancelling only closes the
        // dialog.
        AlertDialog.Builder(context)
            .setTitle("该app没有安装")
            .setMessage("请问是否下载该app")
            .setPositiveButton("确定") { _, _ -> mAgentWeb.jsAccessEntrace.quickCallJs("downloadDJ") }
            .setNegativeButton("取消", null)
            .create()
            .show()
      }
    }
  }
}
