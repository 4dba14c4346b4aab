// Stands in for the AgentWeb web view library: only the members the app calls, on a plain WebView.
// The indicator, security and other-page options are accepted and left out.
package com.just.agentweb

import android.app.Activity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

interface IWebLayout {
    fun getLayout(): ViewGroup
    fun getWebView(): WebView
}

open class WebChromeClient : android.webkit.WebChromeClient()

class DefaultWebClient {
    enum class OpenOtherPageWays { ASK }
}

class AgentWeb private constructor(private val activity: Activity) {
    enum class SecurityType { STRICT_CHECK }

    private lateinit var parent: ViewGroup
    private lateinit var params: ViewGroup.LayoutParams
    private lateinit var webLayout: IWebLayout
    private lateinit var chromeClient: WebChromeClient
    private var errorLayout = 0
    private val webView get() = webLayout.getWebView()

    fun setAgentWebParent(parent: ViewGroup, params: ViewGroup.LayoutParams) =
        apply { this.parent = parent; this.params = params }
    fun useDefaultIndicator() = this
    fun setWebLayout(layout: IWebLayout) = apply { webLayout = layout }
    fun setSecurityType(type: SecurityType) = this
    /**
     * The click view id is ignored in this stub, whereas AgentWeb makes a click on that view of
     * its error page reload the page.
     */
    fun setMainFrameErrorView(layoutId: Int, clickId: Int) = apply { errorLayout = layoutId }
    fun interceptUnkownUrl() = this
    fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this
    fun setWebChromeClient(client: WebChromeClient) = apply { chromeClient = client }
    fun createAgentWeb() = this
    fun ready() = this

    fun go(url: String): AgentWeb {
        parent.addView(webLayout.getLayout(), params)
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = chromeClient
        webView.webViewClient = object : WebViewClient() {
            // Android calls this form for errors of the main frame only.
            override fun onReceivedError(view: WebView, code: Int, description: String?, url: String?) {
                parent.removeView(webLayout.getLayout())
                LayoutInflater.from(activity).inflate(errorLayout, parent)
            }
        }
        webView.loadUrl(url)
        return this
    }

    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    val urlLoader = UrlLoader()
    val jsInterfaceHolder = JsInterfaceHolder()
    val webLifeCycle = WebLifeCycle()
    val jsAccessEntrace = JsAccessEntrace()

    inner class UrlLoader { fun reload() = webView.reload() }

    inner class JsInterfaceHolder { fun addJavaObject(name: String, obj: Any) = webView.addJavascriptInterface(obj, name) }

    inner class WebLifeCycle {
        fun onPause() = webView.onPause()
        fun onResume() = webView.onResume()
        fun onDestroy() = webView.destroy()
    }

    inner class JsAccessEntrace { fun quickCallJs(method: String) = webView.evaluateJavascript("$method()", null) }

    companion object {
        fun with(activity: Activity) = AgentWeb(activity)
    }
}
