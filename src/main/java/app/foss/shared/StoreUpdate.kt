package app.foss.shared

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

const val STORE_PACKAGE = "app.keep.store"

/** Installed versionCode of [pkg] (this app by default), or 0 if it isn't installed. */
fun installedVersionCode(ctx: Context, pkg: String = ctx.packageName): Long = try {
    ctx.packageManager.getPackageInfo(pkg, 0).longVersionCode
} catch (_: PackageManager.NameNotFoundException) {
    0
}

/** Launches Keep! if it is installed, otherwise opens its download page in a browser. */
fun openKeepStore(ctx: Context) {
    val launch = ctx.packageManager.getLaunchIntentForPackage(STORE_PACKAGE)
    if (launch != null) {
        // The context may not be an Activity, which requires NEW_TASK to start one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(launch)
    } else {
        // Keep! not installed: open its download page instead.
        val url = "https://store.example/download/store.apk"
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Looks up [applicationId] in the repo manifest and returns `(label, versionCode)`, where the
 *  label is the app's name followed by its versionName if one is given, or null if that package
 *  isn't in the list. */
fun storeRemoteVersion(apps: List<JsonObject>, applicationId: String): Pair<String, Int>? {
    // On duplicate applicationId entries, only the first is used.
    val entry = apps.firstOrNull { it["applicationId"]?.jsonPrimitive?.contentOrNull == applicationId }
        ?: return null
    // A missing or non-integer versionCode becomes 0, which never exceeds an installed code above
    // 0.
    val code = entry["versionCode"]?.jsonPrimitive?.intOrNull ?: 0
    val name = entry["name"]?.jsonPrimitive?.contentOrNull ?: "This app"
    val ver = entry["versionName"]?.jsonPrimitive?.contentOrNull ?: ""
    // For example, name "Notes" with versionName "2.1" gives "Notes 2.1"; with no versionName,
    // just "Notes".
    return (if (ver.isNotEmpty()) "$name $ver" else name) to code
}

/** Banner that tells the user a newer version of this app is available in Keep!. It renders
 *  nothing inside Keep! itself. [fetchApps] should return the repo manifest's app entries. */
@Composable
fun StoreUpdateBanner(fetchApps: suspend () -> List<JsonObject>) {
    val ctx = LocalContext.current
    // Keep! updates itself; no banner inside the store.
    if (ctx.packageName == STORE_PACKAGE) return
    var message by remember { mutableStateOf<String?>(null) }
    // Re-check every time the screen is resumed; failures are ignored.
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(owner) {
        // The block is cancelled when the screen drops below RESUMED and restarts on the next
        // resume, so a fetch still running on pause is abandoned.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Any exception from fetching or parsing leaves the current message unchanged.
            runCatching {
                val apps = withContext(Dispatchers.IO) { fetchApps() }
                val remote = storeRemoteVersion(apps, ctx.packageName)
                // A package missing from the manifest leaves message as it was, so an earlier
                // banner stays. The Int code widens to Long for the compare.
                remote?.let { (label, code) ->
                    message = if (code > installedVersionCode(ctx)) "Update available: $label" else null
                }
            }
        }
    }
    // With no pending update, nothing is drawn.
    val msg = message ?: return
    Column(
      modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
        Text(msg, color = MaterialTheme.colorScheme.primary)
        Button(
            onClick = { openKeepStore(ctx) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        ) { Text("Go to main Play Store") }
    }
}
