/*
 * Downloads files with the system DownloadManager into this app's external Downloads folder, and
 * opens the package installer for APKs. download records the destination in path. downloadApk then
 * registers downloadReceiver, whose completion broadcast calls installApk. installApk reads that
 * path and unregisters the receiver.
 */
package com.soldavex.lawer.util.download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import java.io.File

/**
 * Android自带的下载管理器
 */
class AndroidDownloadManager(private val context: Context) {
  private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  /**
   * Destination of the most recent download call. installApk builds its file URI from it.
   */
  private var path = ""

  fun download(url: String, fileName: String) {
    val request = DownloadManager.Request(Uri.parse(url))
        .setDescription("星辰应用")
    // For example, fileName "xcyy-1.2.apk" lands in the app-specific Download directory under that
    // name.
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
    path = file.absolutePath
    request.setDestinationUri(Uri.fromFile(file))
    downloadManager.enqueue(request)
  }

  fun downloadApk(url: String, versionName: String) {
    // With versionName "1.2", the file is named xcyy-1.2.apk.
    download(url, "xcyy-$versionName.apk")
    // Registered after enqueueing, so installation waits for the completion broadcast.
    context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
  }

  private val downloadReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
        installApk()
      }
    }
  }

  private fun installApk() {

    val intent = Intent()
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .setAction(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse("file://$path"), "application/vnd.android.package-archive")

    context.startActivity(intent)

    // Unregistering after the first completion stops the installer from being launched again on
    // later broadcasts.
    context.unregisterReceiver(downloadReceiver)
  }
}
