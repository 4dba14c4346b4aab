/*
 * Robolectric tests that drive the splash and main screens, the page bridge, the update check and
 * the preferences through the calls Android makes, then assert on shadows of the WebView, dialogs,
 * toasts, logs and the download manager. The top-level helpers open SplashActivity from the
 * manifest launcher or MainActivity through an activity controller, then reach into the view tree
 * for the refresh layout and its WebView. Tasks the app posts to the main looper are run by idle
 * or idleFor, while Thread.sleep waits in wall time for work the app times that way or runs off
 * the main thread. mainAgainst holds a local HTTPS server on port 443 for one page load and stops
 * it before returning.
 */
package com.soldavex.lawer

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.*
import android.net.Uri
import android.os.*
import android.view.*
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.TextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.soldavex.lawer.stubs.UpdateServer
import com.soldavex.lawer.util.ContextUtil
import com.soldavex.lawer.util.JSInterface
import com.soldavex.lawer.util.PackageUtil
import com.soldavex.lawer.util.persistence.SPUtil
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Opens the app from the manifest's launcher, as the phone does. */
fun launch(): SplashActivity {
    val app = RuntimeEnvironment.getApplication()
    // Resolves the activity the manifest marks MAIN and LAUNCHER; the !! fails the test if none is
    // declared.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(SplashActivity::class.java.name, intent.component!!.className)
    // setup() runs create, start, postCreate, resume and visible in order.
    return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
}

/**
 * After a page error has swapped in the error layout, this first child is a TextView and the cast
 * throws.
 */
fun refreshLayout(activity: MainActivity) =
    activity.findViewById<ViewGroup>(R.id.webView_parent).getChildAt(0) as SmartRefreshLayout

/**
 * The refresh layout also holds its header view, so children are filtered to WebView, and single()
 * fails unless exactly one is there.
 */
fun webView(activity: MainActivity) = refreshLayout(activity).let { layout ->
    (0 until layout.childCount).map(layout::getChildAt).filterIsInstance<WebView>().single()
}

/**
 * Runs each task already due on the main looper without moving its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the main looper's clock forward by ms, running each task that falls due on the way.
 */
fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/**
 * Returns the controller so tests can drive pause, stop and destroy themselves.
 */
fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Opens the main page with the update server's stand-in serving folder, until the app has its answer. */
fun mainAgainst(folder: File, intent: Intent? = null): MainActivity {
    // Started before the activity, so the request made during creation finds the server listening.
    val server = UpdateServer.start(folder)
    try {
        val activity = main(intent).get()
        val cache = File(activity.cacheDir, "volley")
        // Polls up to 100 times at 100 ms, about 10 s, until Volley's disk cache holds a file, the
        // sign that a response arrived on Volley's own threads.
        for (i in 1..100) if (cache.list().isNullOrEmpty()) Thread.sleep(100)
        assertTrue(cache.list()!!.isNotEmpty())
        // The response comes back through the main looper, so a short wait and then idle() let the
        // app act on it.
        Thread.sleep(200)
        idle()
        return activity
    } finally {
        // stop(0) closes the server at once, also when an assertion above threw, freeing the port
        // for the next test.
        server.stop(0)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun launcherOpensMainActivityAfter3000Ms() {
        assertTrue(RuntimeEnvironment.getApplication() is ContextUtil)
        val splash = launch()
        // Thread.sleep moves only wall time, not the looper's clock, so the 2500 to 4000 ms window
        // passes only if the splash counts its delay in wall time.
        Thread.sleep(2500)
        assertNull(shadowOf(splash).nextStartedActivity)
        Thread.sleep(1500)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainPageLoadsLogsFollowsLifecycleAndShowsErrors() {
        val controller = main()
        val web = shadowOf(webView(controller.get()))
        assertEquals("https://app.example/index.php/apps/index/login.html?on=1/index/index", web.lastLoadedUrl)
        assertTrue(web.wasOnResumeCalled())
        // The console text is logged unchanged, and exactly one entry is expected under that tag.
        web.webChromeClient.onConsoleMessage(ConsoleMessage("hello", "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        assertEquals("hello", ShadowLog.getLogsForTag("xiaoyh").single().msg)
        @Suppress("DEPRECATION")
        web.webViewClient.onReceivedError(webView(controller.get()), -2, "no network", web.lastLoadedUrl)
        val parent = controller.get().findViewById<ViewGroup>(R.id.webView_parent)
        // The error layout's TextView replaces the refresh layout as the container's only child.
        assertEquals("页面加载失败", (parent.getChildAt(0) as TextView).text)
        assertEquals(1, parent.childCount)
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }

    @Test
    fun pullingDownReloadsAndStopsRefreshing1000MsLater() {
        // With the Choreographer paused, the refresh animations advance only as idleFor moves the
        // clock.
        ShadowChoreographer.setPaused(true)
        val activity = main().visible().get()
        val layout = refreshLayout(activity)
        idleFor(100)
        val time = SystemClock.uptimeMillis()
        // Actions 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP: a press at y 100, a drag
        // to 500 in 100-pixel steps, then a release.
        for ((action, y) in listOf(0 to 100, 2 to 200, 2 to 300, 2 to 400, 2 to 500, 1 to 500)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y.toFloat(), 0))
        }
        // Gives the header up to 20 steps of 100 ms to reach Refreshing.
        repeat(20) { if (layout.state != RefreshState.Refreshing) idleFor(100) }
        assertEquals(RefreshState.Refreshing, layout.state)
        assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
        // Still refreshing 900 ms on but not 600 ms later, bracketing the finish the test name
        // puts at 1000 ms.
        idleFor(900)
        assertEquals(RefreshState.Refreshing, layout.state)
        idleFor(600)
        assertNotEquals(RefreshState.Refreshing, layout.state)
    }

    @Test
    fun pageBridgeOpensTheAppOrAsksToDownloadIt() {
        val activity = main().get()
        val web = shadowOf(webView(activity))
        val bridge = web.getJavascriptInterface("android") as JSInterface
        // Called from a worker thread and awaited, so the dialog has to be posted to the main
        // thread, where idle() shows it.
        Executors.newSingleThreadExecutor().submit(bridge::gotoDJ).get() // page scripts call from their own thread
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("该app没有安装", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // Declining evaluates no script in the page.
        assertNull(web.lastEvaluatedJavascript)
        bridge.gotoDJ()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("downloadDJ()", web.lastEvaluatedJavascript)

        val dj = ComponentName("cn.cucsi.global.huachuandangjian", "cn.cucsi.global.huachuandangjian.Main")
        val packages = shadowOf(activity.packageManager)
        packages.addActivityIfNotPresent(dj)
        packages.addIntentFilterForActivity(dj, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Registered as a launcher activity, the package counts as installed, so it is started
        // directly, with no dialog and no idle() needed.
        bridge.gotoDJ()
        assertEquals(dj, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun updateOfANewerVersionIsDownloadedAndInstalled() {
        val activity = mainAgainst(File("stubs/update"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("已检测到更新版本", shadowOf(dialog).title)
        assertEquals("3.1.0: 修复了已知问题", shadowOf(dialog).message)
        // Accepting queues DownloadManager's first request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The file name carries the new version name and sits in the app's external downloads
        // folder.
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "xcyy-3.1.0.apk")
        assertEquals(Uri.parse("https://app.example/app.apk"), request.uri)
        assertEquals(Uri.fromFile(apk), request.destination)
        assertEquals("星辰应用", request.description)

        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(Uri.parse("file://" + apk.absolutePath), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun updateOfTheSameVersionOffersNothing() {
        val folder = Files.createTempDirectory("update").toFile()
        // versionCode equals the installed 24, so an equal code must offer nothing.
        File(folder, "version.json").writeText("""{"versionCode": 24, "versionName": "3.0.0", "versionMessage": "-"}""")
        mainAgainst(folder)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun backGoesBackInThePageThenExitsOnASecondPressWithin2000Ms() {
        val activity = main().get()
        val web = shadowOf(webView(activity))
        // Two history entries make canGoBack true for the first press only.
        web.pushEntryToHistory("https://app.example/a")
        web.pushEntryToHistory("https://app.example/b")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, web.goBackInvocations)
        assertNull(ShadowToast.getLatestToast())

        // With no page history left, this press shows the exit toast and opens the 2000 ms window.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        // The sleep lets the window lapse in wall time, so the next press shows the toast again
        // instead of finishing.
        Thread.sleep(2100)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun preferencesStoreReadRemoveAndClear() {
        SPUtil.put("s", "text")
        SPUtil.put("l", 5L, true)
        SPUtil.put("i", 3)
        SPUtil.put("f", 1.5F)
        SPUtil.put("b", true)
        // A Double is not kept: its key is absent from getAll below.
        SPUtil.put("d", 2.0)
        assertEquals(listOf("text", 5L, 3, 1.5F, true),
            listOf(SPUtil.getString("s"), SPUtil.getLong("l"), SPUtil.getInt("i"), SPUtil.getFloat("f"), SPUtil.getBoolean("b")))
        assertEquals(setOf("s", "l", "i", "f", "b"), SPUtil.getAll().keys)
        // Missing keys read as null, -1 or false.
        assertEquals(listOf(null, -1L, -1, -1F, false),
            listOf(SPUtil.getString("x"), SPUtil.getLong("x"), SPUtil.getInt("x"), SPUtil.getFloat("x"), SPUtil.getBoolean("x")))
        SPUtil.remove("s")
        assertFalse(SPUtil.contains("s"))
        assertTrue(SPUtil.contains("l"))
        SPUtil.clear(true)
        assertTrue(SPUtil.getAll().isEmpty())
    }

    @Test
    fun appFactsComeFromTheManifest() {
        // Code 24 is the installed version that the update tests compare against.
        assertEquals(listOf(24, "3.0.0", "星辰应用"), listOf(PackageUtil.versionCode, PackageUtil.versionName, PackageUtil.appName))
    }
}

/** The README's start: the app from its launcher, with the update server's stand-in; prints what it reached. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val splash = launch()
        // 3500 ms is past the splash's delay, so it has started MainActivity.
        Thread.sleep(3500)
        val next = shadowOf(splash).nextStartedActivity
        println("${splash.javaClass.simpleName} opened ${next.component?.shortClassName}, finishing: ${splash.isFinishing}")
        // The splash's intent is handed on, so MainActivity opens as it would after the splash.
        val main = mainAgainst(File("stubs/update"), next)
        println("Page loaded: ${shadowOf(webView(main)).lastLoadedUrl}")
        // Null when no update dialog was shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.let { "${shadowOf(it).title}: ${shadowOf(it).message}" }
        println("Update dialog: $dialog")
    }
}
