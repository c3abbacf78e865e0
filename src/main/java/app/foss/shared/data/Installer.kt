/*
 * Puts a catalog APK into cacheDir/apks and passes it to the app's installer callback. install
 * downloads it through KeepApi, and installGithubAsset streams it from the asset's download
 * address. Both end in handOff, which reads the package name from the file and asks the callback
 * for an intent. context and installApkFile must both be set before either call.
 */
package app.foss.shared.data

import android.content.Context
import android.content.Intent
import app.foss.shared.KeepApi
import app.foss.shared.installedVersionCode
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads a catalog app's APK and hands it to the app's own installer. */
object Installer {
    /** For the status line: the installer intent to start, or else a message. */
    class InstallResult(val intent: Intent?, val error: String?)

    // Set by the app when its activity is created: shared code can't reach the app's installer.
    lateinit var context: Context
    lateinit var installApkFile: (file: File, pkg: String, isUpdate: Boolean) -> Intent?

    fun install(api: KeepApi, appId: String): InstallResult {
        val file = apkFile(appId)
        api.downloadApkTo(appId, file)
        return handOff(file)
    }

    // A GitHub release asset, fetched from the address it gives.
    fun installGithubAsset(api: KeepApi, asset: JsonElement): InstallResult {
        val a = asset.jsonObject
        // The asset name loses .apk here and apkFile adds it back, so weather-3.0.1.apk is saved
        // as weather-3.0.1.apk in the apks folder.
        val file = apkFile(a["name"]!!.jsonPrimitive.content.removeSuffix(".apk"))
        val request = Request.Builder().url(a["browser_download_url"]!!.jsonPrimitive.content).build()
        // A non-2xx answer throws IllegalStateException with the status code before anything is
        // written to the file.
        OkHttpClient().newCall(request).execute().use { r ->
            if (!r.isSuccessful) error("asset ${r.code}")
            file.outputStream().use { r.body!!.byteStream().copyTo(it) }
        }
        return handOff(file)
    }

    // In the folder that @xml/file_paths shares with the package installer.
    private fun apkFile(name: String) = File(context.cacheDir, "apks").apply { mkdirs() }.resolve("$name.apk")

    private fun handOff(file: File): InstallResult {
        // An unreadable archive gives an empty package name, which is always passed on as a new
        // install rather than an update.
        val pkg = context.packageManager.getPackageArchiveInfo(file.path, 0)?.packageName ?: ""
        val intent = installApkFile(file, pkg, pkg.isNotEmpty() && installedVersionCode(context, pkg) > 0)
        // No intent: a PackageInstaller session was committed and asks the user to confirm.
        return InstallResult(intent, if (intent == null) "Confirm the install" else null)
    }
}
