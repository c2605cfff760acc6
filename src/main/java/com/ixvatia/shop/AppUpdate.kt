/*
 * Checks a remote version manifest and, when it reports a higher version code than the running
 * build, offers an update that downloads the APK and hands it to the system installer. check
 * fetches on a background executor and posts results to the main looper, where dialogs and state
 * changes happen. If install permission is missing, the APK URL waits in pendingApkUrl until
 * onResume sees the permission granted and resumes the download. The prompt appears at most once
 * per process.
 */
package com.ixvatia.shop

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 앱 내 자동 업데이트.
 * - 사이트의 /app/version.json 을 읽어 더 새 버전이면 다이얼로그를 띄우고
 *   APK 를 직접 내려받아 설치를 넘겨요.
 */
object AppUpdate {

    private data class Manifest(val versionCode: Int, val versionName: String, val apkUrl: String)

    /**
     * A single worker thread runs fetches and downloads one at a time, so two downloads never
     * write the temporary file concurrently.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Checked before scheduling and again inside the posted block, because several check calls may
     * be in flight before the first dialog appears.
     */
    private var promptedThisLaunch = false
    /**
     * Non-null only while waiting for the user to grant install permission; cleared before any
     * download starts.
     */
    private var pendingApkUrl: String? = null

    fun check(activity: AppCompatActivity) {
        if (promptedThisLaunch || activity.isFinishing) return
        io.execute {
            // Any network, status or parse failure becomes null, so nothing is shown.
            runCatching { fetchManifest() }.getOrNull()?.let { m ->
                if (m.versionCode > BuildConfig.VERSION_CODE) {
                    main.post {
                        if (activity.isFinishing || promptedThisLaunch) return@post
                        promptedThisLaunch = true
                        showPrompt(activity, m)
                    }
                }
            }
        }
    }

    /** 설치 권한 설정 화면에서 돌아왔을 때 대기 중인 다운로드를 이어서 진행 */
    fun onResume(activity: AppCompatActivity) {
        val url = pendingApkUrl ?: return
        if (activity.isFinishing) return
        if (canInstall(activity)) {
            pendingApkUrl = null
            startDownload(activity, url)
        }
    }

    /**
     * Trimming the trailing slash keeps joined paths such as "/app/version.json" free of a double
     * slash.
     */
    private val shopOrigin: String get() = "https://store.example/".trimEnd('/')

    /** /app/version.json 을 받아 파싱 */
    private fun fetchManifest(): Manifest {
        val conn = (URL("$shopOrigin/app/version.json").openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // A non-2xx status throws, which check's runCatching turns into no prompt.
            if (conn.responseCode !in 200..299) error("version ${conn.responseCode}")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            val code = json.getInt("versionCode")
            // Without versionName the numeric code is shown, e.g. 42 appears as "42".
            val name = json.optString("versionName", code.toString())
            val rawUrl = json.optString("apkUrl").ifBlank { "/app/store-app.apk" }
            // Absolute https URLs are used as given, plain http throws, and anything else is a
            // path on the shop origin, e.g. "app/x.apk" becomes origin + "/app/x.apk".
            val apkUrl = when {
                rawUrl.startsWith("https://") -> rawUrl
                rawUrl.startsWith("http://") -> error("apkUrl must use https")
                else -> shopOrigin + if (rawUrl.startsWith("/")) rawUrl else "/$rawUrl"
            }
            Manifest(code, name, apkUrl)
        } finally {
            // Runs on success and on any thrown error.
            conn.disconnect()
        }
    }

    private fun showPrompt(activity: AppCompatActivity, m: Manifest) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(activity.getString(R.string.update_available_message, m.versionName))
            .setPositiveButton(R.string.update_now) { _, _ -> startDownload(activity, m.apkUrl) }
            .setNegativeButton(R.string.update_later, null)
            .setCancelable(true)
            .show()
    }

    private fun startDownload(activity: AppCompatActivity, apkUrl: String) {
        if (!canInstall(activity)) {
            pendingApkUrl = apkUrl
            requestInstallPermission(activity)
            return
        }
        pendingApkUrl = null

        val progress = AlertDialog.Builder(activity)
            .setMessage(R.string.update_downloading)
            .setCancelable(false)
            .create()
        progress.show()

        io.execute {
            // Any exception during download counts as failure and shows the error dialog.
            val ok = runCatching { downloadApk(activity, apkUrl) }.getOrDefault(false)
            main.post {
                // The progress dialog is dismissed before the finishing check, and any exception
                // from dismiss is ignored.
                runCatching { progress.dismiss() }
                if (activity.isFinishing) return@post
                if (ok) {
                    installApk(activity, apkFile(activity))
                } else {
                    AlertDialog.Builder(activity)
                        .setMessage(R.string.update_download_failed)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }
    }

    /** APK 를 cacheDir 의 임시 파일로 내려받은 뒤 교체. 성공 시 true */
    private fun downloadApk(activity: AppCompatActivity, apkUrl: String): Boolean {
        val dest = apkFile(activity)
        // Copying into a ".part" sibling and renaming afterwards means the final path only holds a
        // fully copied file; a leftover partial is removed first.
        val tmp = File(dest.parentFile, dest.name + ".part")
        tmp.delete()

        val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 120_000
            instanceFollowRedirects = true
        }
        return try {
            // Returning here still runs the finally block, so the connection is closed.
            if (conn.responseCode !in 200..299) return false
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out -> input.copyTo(out) }
            }
            dest.delete()
            // The rename result is the method's result, so a failed rename reports failure.
            tmp.renameTo(dest)
        } finally {
            conn.disconnect()
        }
    }

    private fun apkFile(activity: AppCompatActivity) = File(activity.cacheDir, "store-app-update.apk")

    private fun canInstall(activity: AppCompatActivity): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.packageManager.canRequestPackageInstalls()
        } else true

    private fun requestInstallPermission(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.update_install_permission)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val uri = Uri.parse("package:${activity.packageName}")
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun installApk(activity: AppCompatActivity, apk: File) {
        // Returns without any message if the file is missing.
        if (!apk.isFile) return
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // covers the cache directory.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }
}
