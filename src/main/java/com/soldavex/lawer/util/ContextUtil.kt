/*
 * Application subclass that keeps itself in a static field so utilities can reach a Context.
 */
package com.soldavex.lawer.util

import android.app.Application
import android.content.Context

class ContextUtil : Application() {

  override fun onCreate() {
    super.onCreate()
    application = this
  }

  companion object {
    private var application: Application? = null

    /**
     * Throws if read before onCreate has run, because application is still null then.
     */
    val context: Context
      get() = application!!
  }
}
