/*
 * Reads this app's package metadata through the Context held by ContextUtil. Each property queries
 * the PackageManager again on every read. It works only after ContextUtil.onCreate has run.
 */
package com.soldavex.lawer.util

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object PackageUtil {
  val packageManager: PackageManager
    get() = ContextUtil.context.packageManager

  val packageName: String
    get() = ContextUtil.context.packageName

  val packageInfo: PackageInfo
    get() = packageManager.getPackageInfo(packageName, 0)

  val versionCode: Int
    get() = packageInfo.versionCode

  val versionName: String
    get() = packageInfo.versionName

  /**
   * Turns the label resource id of the application info into its text.
   */
  val appName: String
    get() = ContextUtil.context.resources.getString(packageInfo.applicationInfo.labelRes)
}
