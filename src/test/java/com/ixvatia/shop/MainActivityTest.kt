/*
 * Robolectric tests that launch the manifest's launcher activity against StoreSite serving a local
 * folder, then run the main looper and AppUpdate's io executor until background work and its
 * callbacks have finished. Helpers flatten the view tree into visible URLs and texts, so each
 * screen is checked as a list of strings. AppUpdate's prompt flag and FileProvider's path cache
 * are static, so newLaunch resets them and rebuilds the site folder before each test.
 */
package com.ixvatia.shop

import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** 매니페스트의 런처 액티비티를 띄워요 */
fun launch() = RuntimeEnvironment.getApplication().run {
    val intent = packageManager.getLaunchIntentForPackage(packageName)!!
    // setup() takes the activity through create and resume, so AppUpdate.check has already been
    // called when this returns.
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<AppCompatActivity>, intent).setup()
}

/** AppUpdate 의 io 일과 그 결과를 마저 돌려요 */
fun settle() {
    // Runs queued main-thread work, waits until a no-op task submitted to io has run, then idles
    // again so whatever io posted back to the main thread runs too.
    shadowOf(getMainLooper()).idle()
    (field(AppUpdate::class.java, "io").get(null) as ExecutorService).submit {}.get()
    shadowOf(getMainLooper()).idle()
}

fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

/**
 * Depth-first with the parent before its children, so the order follows the layout: the error
 * screen gives LinearLayout, TextView, then Button.
 */
fun views(view: View?): List<View> =
    listOfNotNull(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())

/** 보이는 URL 과 글자들. 기본은 다이얼로그 */
fun screen(activity: AppCompatActivity? = null) = views((activity?.window ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window)?.decorView)
    .filter { it.isShown }.mapNotNull { (it as? WebView)?.url ?: (it as? TextView)?.text?.toString() }

/** 시작 명령 (README) */
@RunWith(RobolectricTestRunner::class)
class ShopStart {
    @Test
    fun start() {
        // The folder comes from the site system property, else stubs/site.
        StoreSite.serve(File(System.getProperty("site", "stubs/site")))
        val activity = launch().get()
        settle()
        println("화면: ${screen(activity)}\n다이얼로그: ${screen()}")
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * newLaunch deletes and rebuilds this folder, so files written by one test never reach the
     * next.
     */
    private val site = File("target/site")
    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    @Before
    fun newLaunch() {
        // 둘 다 정적 상태라 테스트 사이에 남아요
        field(AppUpdate::class.java, "promptedThisLaunch").set(null, false)
        (field(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        // serve starts the server only on its first call and afterwards just switches its folder,
        // so re-serving for every test is cheap.
        site.deleteRecursively()
        StoreSite.serve(site)
    }

    /**
     * Writes app/store-app.apk with the body APK and, unless versionJson is null,
     * app/version.json, then launches and settles so any update dialog is already showing on
     * return.
     */
    private fun launchWithSite(versionJson: String?, canInstall: Boolean = false) = File(site, "app").let { dir ->
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        dir.mkdirs()
        File(dir, "store-app.apk").writeText("APK")
        versionJson?.let { File(dir, "version.json").writeText(it) }
        launch().also { settle() }
    }

    /**
     * Presses the newest dialog's positive button, then settles so the work the click started has
     * finished.
     */
    private fun clickUpdate() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun opensStore() {
        val activity = launch().get()
        // The manifest's application must be ShopApp, and the shared CookieManager must accept
        // cookies once the activity is up.
        assertEquals(listOf(true, true), listOf(app is ShopApp, CookieManager.getInstance().acceptCookie()))
        assertEquals(R.style.Theme_IxvatiaShop, activity.themeResId)
        assertEquals(listOf(BuildConfig.SHOP_URL), screen(activity))
    }

    @Test
    fun offersRetryWhenStoreUnreachable() {
        val activity = launch().get()
        val web = views(activity.window.decorView).filterIsInstance<WebView>()[0]
        // Calls the client's error callback directly, as if the main frame had failed.
        shadowOf(web).webViewClient.onReceivedError(web, -2, "", BuildConfig.SHOP_URL)
        assertEquals(listOf(text(R.string.error_server_unreachable), text(R.string.action_retry)), screen(activity))
        web.loadUrl("about:blank") // 웹뷰의 오류 페이지
        // The retry button is the last view in depth-first order.
        views(activity.window.decorView).last().performClick()
        // The retry reattaches the same WebView and loads SHOP_URL again, replacing about:blank.
        assertEquals(listOf(BuildConfig.SHOP_URL), screen(activity))
    }

    @Implements(WebView::class)
    class BrokenWebView : ShadowWebView() {
        @Implementation
        protected fun __constructor__(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int,
                                      javaScriptInterfaces: Map<String, Any>?, privateBrowsing: Boolean): Unit = throw failure

        companion object { lateinit var failure: Exception }
    }

    @Test
    @Config(shadows = [BrokenWebView::class])
    fun saysWhenWebViewIsMissingOrFailsToStart() {
        // The framework's exception is built through its private String constructor and wrapped in
        // a RuntimeException, so only the cause-chain walk in onCreate can find it.
        val missing = Class.forName("android.webkit.WebViewFactory\$MissingWebViewPackageException")
            .getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance("")
        BrokenWebView.failure = RuntimeException(missing as Exception)
        assertEquals(listOf(text(R.string.error_webview_missing)), screen(launch().get()))
        BrokenWebView.failure = IllegalStateException()
        assertEquals(listOf(text(R.string.error_webview_init)), screen(launch().get()))
    }

    @Test
    fun offersOnlyNewerHttpsVersionOncePerLaunch() {
        // Each JSON is the assertion message, so a failure names the case that showed a dialog.
        for (json in listOf(null, """{"versionCode": 7}""", """{"versionCode": 8, "apkUrl": "http://store.example/a.apk"}""", "{")) {
            launchWithSite(json)
            assertEquals(json, listOf<String>(), screen())
        }
        launchWithSite("""{"versionCode": 8, "versionName": "0.4.0"}""")
        // Visible texts in view order: title, message with versionName filled in, then the later
        // and now buttons.
        assertEquals(listOf(text(R.string.update_available_title), app.getString(R.string.update_available_message, "0.4.0"),
            text(R.string.update_later), text(R.string.update_now)), screen())
        ShadowDialog.getLatestDialog().dismiss()
        // promptedThisLaunch is reset only in newLaunch, so this launch expects no dialog even
        // with a higher versionCode.
        launchWithSite("""{"versionCode": 9}""")
        assertEquals(listOf<String>(), screen())
    }

    @Test
    fun asksForInstallPermissionThenGoesOnOnResume() {
        val controller = launchWithSite("""{"versionCode": 8}""")
        // Without install permission, the first click shows the permission prompt and the second
        // opens the settings screen for this package.
        clickUpdate()
        assertEquals(text(R.string.update_install_permission), screen()[0])
        clickUpdate()
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.ixvatia.shop", "${settings.action} ${settings.data}")

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once permission is granted, pausing and resuming lets AppUpdate.onResume go on to the
        // installer's VIEW intent.
        controller.pause().resume()
        settle()
        assertEquals("android.intent.action.VIEW", shadowOf(controller.get()).nextStartedActivity.action)
    }

    @Test
    fun downloadsApkAndOpensInstaller() {
        // /app/missing.apk is absent from the site, so StoreSite answers 404 and the
        // download-failed message shows.
        launchWithSite("""{"versionCode": 8, "apkUrl": "/app/missing.apk"}""", canInstall = true)
        clickUpdate()
        assertEquals(text(R.string.update_download_failed), screen()[0])

        // Called by hand to clear static state and the site folder before the second half.
        newLaunch()
        val activity = launchWithSite("""{"versionCode": 8, "apkUrl": "app/store-app.apk"}""", canInstall = true).get()
        clickUpdate()
        assertEquals(text(R.string.update_downloading), "${ShadowDialog.getShownDialogs().last().findViewById<TextView>(android.R.id.message)?.text}")
        // The installer receives a content URI under the fileprovider authority and the updates
        // path, not a file path.
        assertEquals("content://com.ixvatia.shop.fileprovider/updates/store-app-update.apk", shadowOf(activity).nextStartedActivity.dataString)
        // The file saved in cacheDir holds exactly the bytes StoreSite served.
        assertEquals("APK", File(activity.cacheDir, "store-app-update.apk").readText())
    }
}
