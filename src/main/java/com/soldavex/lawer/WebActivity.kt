/*
 * Base activity that hosts an AgentWeb view inside a pull-to-refresh layout. onCreate builds the
 * web view, loads the first default URL, wires pull-to-refresh to reload the page, and exposes
 * JSInterface to page scripts. Pause, resume and destroy are forwarded to AgentWeb's lifecycle
 * before the superclass call.
 */
package com.soldavex.lawer

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.ConsoleMessage
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.soldavex.lawer.util.JSInterface
import com.soldavex.lawer.util.LogUtil
import com.soldavex.lawer.widget.SmartRefreshWebLayout
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient

abstract class WebActivity : AppCompatActivity() {
    /**
     * Assigned only in onCreate. Reading it earlier throws UninitializedPropertyAccessException,
     * so subclasses must call super.onCreate first.
     */
    protected lateinit var mAgentWeb: AgentWeb
    private val preUrl = "https://app.example/index.php/apps/index/login.html?on=1"
    /**
     * Each path is appended to preUrl. Only defaultUrls[0] is loaded in this class.
     */
    private val defaultUrls = arrayOf("$preUrl/index/index", "$preUrl/index/serve/index","$preUrl/index/my/index")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Created before the builder so its refresh layout can be fetched once the web view is
        // attached.
        val smartRefreshWebLayout = SmartRefreshWebLayout(this)
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                findViewById(R.id.webView_parent),
                LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            )
            .useDefaultIndicator()
            .setWebLayout(smartRefreshWebLayout)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setMainFrameErrorView(R.layout.load_error_layout, -1)
            .interceptUnkownUrl()
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .setWebChromeClient(getWebChromeClient())
            .createAgentWeb()
            .ready()
            .go(defaultUrls[0])
        //下拉刷新
        val smartRefreshLayout = smartRefreshWebLayout.getLayout()
        smartRefreshLayout.setOnRefreshListener {
            //1秒后结束刷新
            mAgentWeb.urlLoader.reload()
            // The refresh indicator closes after a fixed 1000 ms, whether or not the reload has
            // finished.
            smartRefreshLayout.postDelayed({ smartRefreshLayout.finishRefresh() }, 1000)
        }

        // Page scripts reach JSInterface under the name android.
        mAgentWeb.jsInterfaceHolder.addJavaObject("android", JSInterface(mAgentWeb,this))
    }

    private fun getWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Page console output goes to LogUtil.d. Returning super's result leaves the
                // default handling unchanged.
                LogUtil.d(consoleMessage.message())
                return super.onConsoleMessage(consoleMessage)
            }
        }
    }

    override fun onPause() {
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()
    }

    override fun onResume() {
        mAgentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        mAgentWeb.webLifeCycle.onDestroy()
        super.onDestroy()
    }


}
