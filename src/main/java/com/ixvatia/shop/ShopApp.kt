/*
 * Turns on WebView cookie acceptance process-wide when the application starts.
 */
package com.ixvatia.shop

import android.app.Application
import android.webkit.CookieManager

class ShopApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CookieManager.getInstance().setAcceptCookie(true)
    }
}
