/*
 * Shows the store site in a WebView with JavaScript and DOM storage on, and swaps in a centred
 * message when the WebView can't be built or its main frame fails to load. Only the load-failure
 * screen offers retry, which calls loadShop to reattach the same WebView. AppUpdate.check runs
 * after either path, and AppUpdate.onResume on every resume.
 */
package com.ixvatia.shop

import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 런처 화면: 스토어를 웹뷰로 띄우고, 못 띄우면 안내 문구를 보여줘요 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            webView = WebView(this).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    // API 23 부터는 메인 프레임 오류에만 불려요
                    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
                        showError(R.string.error_server_unreachable, true)
                }
            }
            loadShop()
        } catch (e: Exception) {
            // Walks e and its causes by simple class name, so a RuntimeException caused by a
            // MissingWebViewPackageException still gives error_webview_missing.
            val missing = generateSequence<Throwable>(e) { it.cause }.any { it.javaClass.simpleName == "MissingWebViewPackageException" }
            // retry is false here because webView was never assigned, so loadShop would fail on
            // the lateinit.
            showError(if (missing) R.string.error_webview_missing else R.string.error_webview_init, false)
        }
        AppUpdate.check(this)
    }

    override fun onResume() {
        super.onResume()
        AppUpdate.onResume(this)
    }

    private fun loadShop() {
        setContentView(webView)
        webView.loadUrl(BuildConfig.SHOP_URL)
    }

    private fun showError(message: Int, retry: Boolean) {
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundResource(R.color.ixvatia_white)
            addView(TextView(context).apply { setText(message) })
            if (retry) addView(Button(context).apply {
                setText(R.string.action_retry)
                setOnClickListener { loadShop() }
            })
        })
    }
}
