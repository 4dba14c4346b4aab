/*
 * Gives AgentWeb, through IWebLayout, a refresh container to add to the page and the WebView
 * inside it. Both views are built once in the constructor, so repeated getLayout and getWebView
 * calls return the same pair.
 */
package com.soldavex.lawer.widget

import android.app.Activity
import android.webkit.WebView
import com.just.agentweb.IWebLayout
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * A WebView inside a pull-to-refresh SmartRefreshLayout with a MaterialHeader.
 */
class SmartRefreshWebLayout(activity: Activity) : IWebLayout {
    private val smartRefreshLayout = SmartRefreshLayout(activity)
    private val webView = WebView(activity)

    init {
        smartRefreshLayout.setRefreshHeader(MaterialHeader(activity))
        // The WebView is the refresh layout's content view, which is what the pull gesture drags.
        smartRefreshLayout.addView(webView)
    }

    override fun getLayout() = smartRefreshLayout

    override fun getWebView() = webView
}
