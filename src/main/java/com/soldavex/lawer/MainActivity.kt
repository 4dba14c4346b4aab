/*
 * Adds a delayed update check and a double-press back exit to the shared web screen. After
 * onCreate, a Volley request fetches a JSON version record. If its versionCode is above the
 * installed one, a dialog offers to download the APK through AndroidDownloadManager. Back presses
 * go to the web view first, and the exit logic runs only when the web view does not handle them.
 */
package com.soldavex.lawer

import android.app.AlertDialog
import android.os.Bundle
import android.view.KeyEvent
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.soldavex.lawer.util.PackageUtil
import com.soldavex.lawer.util.TimeUtil
import com.soldavex.lawer.util.ToastUtil
import com.soldavex.lawer.util.download.AndroidDownloadManager

class MainActivity : WebActivity() {

    /**
     * Time of the last back press the web view did not handle. Starting at 0 means the first press
     * always shows the toast.
     */
    private var exitTime: Long = 0
    private fun checkUpdate() {
        val jsonRequest = JsonObjectRequest("https://app.example/version.json", null,
            { response ->
                val newVersionCode = response.getInt("versionCode")
                // Only a strictly higher remote code prompts, so an equal versionCode shows no
                // dialog.
                if (newVersionCode > PackageUtil.versionCode) {
                    AlertDialog.Builder(this)
                        .setTitle("已检测到更新版本")
                        .setMessage(response.getString("versionMessage"))
                        .setPositiveButton("立即更新") { _, _ ->
                            //去下载
                            AndroidDownloadManager(this).downloadApk("https://app.example/app.apk", response.getString("versionName"))
                        }
                        .setNegativeButton("稍后再说",null)
                        .create()
                        .show()
                }
            }, null)

        // A new request queue is made on each call. Volley delivers the response on the main
        // thread, so the dialog can be built there.
        Volley.newRequestQueue(this).add(jsonRequest)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The update check is deferred through TimeUtil.delay rather than run inside onCreate.
        TimeUtil.delay {
            //检查升级
            checkUpdate()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The web view gets the key first, for example to go back in page history.
        if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: presses at 5000 and 6500 are 1500 apart, so the second finishes. A press at
            // 8000 after one at 5000 is 3000 apart, so the toast shows again and the window
            // restarts.
            if (System.currentTimeMillis() - exitTime > 2000) {
                ToastUtil.show("再按一次退出程序")
                exitTime = System.currentTimeMillis()
            } else {
                finish()
            }
            // Back is consumed in both branches, so the default back action never runs.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


}
