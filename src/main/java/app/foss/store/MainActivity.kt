/*
 * Runs a signed-in app store screen that lists catalog apps and installs, opens, updates or
 * uninstalls them. MainActivity hands the shared Installer the application context and a callback
 * that installs a downloaded APK through installApkFile. Installs either go through a system view
 * intent, or through a PackageInstaller session whose status comes back to MainActivity as a new
 * intent and is rebroadcast to Screen's status line. Screen keeps one tick counter that package
 * broadcasts, session callbacks, activity results and each resume all bump, so every row re-reads
 * its installed version.
 */
package app.foss.store

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.foss.shared.KeepApi
import app.foss.shared.SignedInApp
import app.foss.shared.data.Installer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Installer.context = applicationContext
        // The lambda captures this activity instance, so each onCreate replaces the callback with
        // one bound to the current activity.
        Installer.installApkFile = { file, pkg, isUpdate -> installApkFile(this, file, pkg, isUpdate) }
        setContent { SignedInApp("store") { api, _ -> Screen(api, this) } }
        // Checks the launching intent too, so a status intent that starts a fresh activity is
        // handled as well.
        onInstallStatus(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles a status intent delivered to an activity instance that is already running.
        onInstallStatus(intent)
    }

    // installApkSession's PackageInstaller session reports here: the user confirms the install,
    // and any other status goes on to Screen's status line.
    private fun onInstallStatus(intent: Intent) {
        // Only intents carrying the action set on installApkSession's PendingIntent are handled;
        // all others return here.
        if (intent.action != "app.keep.store.INSTALL_STATUS") return
        // A missing status extra reads as 0 (STATUS_SUCCESS), so it takes the relay branch rather
        // than the confirmation branch.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Starts the system confirmation screen the installer supplied; its outcome arrives
            // later as another status intent.
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { startActivity(it) }
        } else {
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            // setPackage keeps the broadcast inside this app, where Screen's not-exported receiver
            // picks it up. The message may be null.
            sendBroadcast(Intent("app.keep.store.INSTALL_RESULT").setPackage(packageName).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
        }
    }
}

// The catalog, or an empty list when the server can't be reached or rejects the session.
private fun refreshCatalogLoad(api: KeepApi): List<JsonObject> = runCatching { api.storeApps() }.getOrDefault(emptyList())

@Composable
fun Screen(api: KeepApi, activity: MainActivity) {
    val ctx = LocalContext.current
    // Catalog entries as raw JSON objects; each row reads its fields by key with fallbacks.
    var apps by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var status by remember { mutableStateOf("") }
    // Change counter: reading it into epoch below makes each row's remember(pkg, epoch) run
    // installedVersion again after every bump.
    var tick by remember { mutableIntStateOf(0) }
    fun bump() { tick++ }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Fetches on the IO dispatcher and assigns on the composition scope. A failed fetch yields an
    // empty list, which clears the shown catalog.
    fun refreshCatalog() {
        scope.launch {
            apps = withContext(Dispatchers.IO) {
                refreshCatalogLoad(api)
            }
            bump()
        }
    }

    // Watch package state so the list flips to Open/Update as soon as an install lands.
    DisposableEffect(activity) {
        // Bump right away and again a little later, once the package manager has settled.
        fun pingInstalled() {
            // Posts the first bump to the UI thread before the state write.
            activity.runOnUiThread { bump() }
            scope.launch {
                // Produces bumps at roughly 0 ms, 400 ms and 1600 ms after the event.
                delay(400)
                bump()
                delay(1200)
                bump()
            }
        }

        val pkgFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
            // Package broadcasts carry package: data URIs, so without this scheme the filter would
            // match none of them.
            addDataScheme("package")
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                pingInstalled()
            }
        }
        // Exported because the package broadcasts come from the system, not from this app.
        ContextCompat.registerReceiver(activity, receiver, pkgFilter, ContextCompat.RECEIVER_EXPORTED)

        val installer = activity.packageManager.packageInstaller
        val sessionCb = object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            // Fires for any session's end, successful or not, and triggers the same bumps as the
            // package broadcasts.
            override fun onFinished(sessionId: Int, success: Boolean) {
                pingInstalled()
            }
        }
        installer.registerSessionCallback(sessionCb)

        val resultFilter = IntentFilter("app.keep.store.INSTALL_RESULT")
        val resultReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A null message leaves the current status text unchanged, but the installed state
                // is still refreshed.
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { status = it }
                pingInstalled()
            }
        }
        ContextCompat.registerReceiver(activity, resultReceiver, resultFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Undoes all three registrations when Screen leaves the composition or the activity key
        // changes.
        onDispose {
            activity.unregisterReceiver(receiver)
            activity.unregisterReceiver(resultReceiver)
            activity.packageManager.packageInstaller.unregisterSessionCallback(sessionCb)
        }
    }

    // Seeded once here. It is rechecked after every launched screen returns and on every resume.
    var canInstall by remember { mutableStateOf(activity.packageManager.canRequestPackageInstalls()) }
    // Refresh state whenever a launched settings, install or uninstall screen returns.
    val action = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        bump()
        scope.launch {
            delay(400)
            bump()
            delay(1200)
            bump()
        }
        canInstall = activity.packageManager.canRequestPackageInstalls()
        // Only statuses starting with "Confirm" or "Uninstall" turn into "Cancelled". For example,
        // "Uninstall requested" becomes "Cancelled" on RESULT_CANCELED, while "Installing..."
        // stays as it is.
        if (it.resultCode == Activity.RESULT_CANCELED && (status.startsWith("Confirm") || status.startsWith("Uninstall"))) {
            status = "Cancelled"
        }
    }

    fun askInstallPermission() {
        status = "Allow Store to install apps"
        // launch throws when no activity handles the settings intent; the status then tells the
        // user to go to Settings by hand.
        runCatching {
            action.launch(unknownSourcesIntent(activity.packageName))
        }.onFailure {
            status = "Open Settings and allow Store to install apps"
        }
    }

    LaunchedEffect(lifecycleOwner) {
        // The block runs again on each resume, including the return from the unknown-sources
        // settings page. The permission, the rows and the catalog are all refreshed.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            canInstall = activity.packageManager.canRequestPackageInstalls()
            bump()
            refreshCatalog()
        }
    }

    // A stable sort with keys 0 and 1: the entry whose id is "store" moves to the top, and every
    // other entry keeps the server's order.
    val ordered = remember(apps) { apps.sortedWith(compareBy({ if (it["id"]?.jsonPrimitive?.contentOrNull != "store") 1 else 0 })) }
    // Reading tick here subscribes Screen to it, so each bump recomposes the list.
    val epoch = tick

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Store", style = MaterialTheme.typography.headlineMedium)
        if (status.isNotEmpty()) Text(status, style = MaterialTheme.typography.bodySmall)
        if (!canInstall) {
            Spacer(Modifier.height(8.dp))
            Text("Store needs permission to install apps.", style = MaterialTheme.typography.bodySmall)
            Button(onClick = {
                askInstallPermission()
            }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Allow installs") }
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows without an id are keyed by their full JSON text.
            items(ordered, key = { it["id"]?.jsonPrimitive?.contentOrNull ?: it.toString() }) { a ->
                val aid = a["id"]?.jsonPrimitive?.contentOrNull ?: ""
                val pkg = a["pkg"]?.jsonPrimitive?.contentOrNull ?: ""
                val name = a["name"]?.jsonPrimitive?.contentOrNull ?: aid
                val version = a["version"]?.jsonPrimitive?.contentOrNull ?: "?"
                // A missing size becomes -1, which formatBytes shows as a dash.
                val size = a["size"]?.jsonPrimitive?.longOrNull ?: -1L
                val notes = a["notes"]?.jsonPrimitive?.contentOrNull ?: ""
                val pm = ctx.packageManager
                // Runs again whenever pkg or epoch changes. Null means the app is not installed or
                // has no package name.
                val installedCode = remember(pkg, epoch) { installedVersion(pm, pkg) }
                val installed = installedCode != null
                val code = a["code"]?.jsonPrimitive?.intOrNull
                // Example: installed code 3 and catalog code 5 give Update. Equal codes, or a
                // missing catalog code, give Open.
                val update = installedCode != null && code != null && installedCode < code
                val isSelf = pkg == activity.packageName
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StoreAppIcon(ctx, pkg, name, installed)
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(name, style = MaterialTheme.typography.titleMedium)
                                val hasNotes = notes.isNotEmpty()
                                val meta = buildString {
                                    append(version)
                                    append(" - ")
                                    append(formatBytes(size))
                                    if (hasNotes) append(" - ").append(notes)
                                }
                                Text(meta, style = if (hasNotes) MaterialTheme.typography.bodySmall else MaterialTheme.typography.labelSmall)
                            }
                        }
                        Button(onClick = {
                            if (update || !installed) {
                                status = "Installing..."
                                val src = a["source"]?.jsonPrimitive?.contentOrNull
                                scope.launch {
                                    val result = withContext(Dispatchers.IO) {
                                        try {
                                            // GitHub entries install from their asset element. A
                                            // missing asset throws here and, like any exception,
                                            // becomes an InstallResult whose error is the
                                            // exception message, or "Install failed" when that
                                            // message is null.
                                            if (src == "github") Installer.installGithubAsset(api, a["asset"]!!)
                                            else Installer.install(api, aid)
                                        } catch (e: Exception) {
                                            Installer.InstallResult(null, e.message ?: "Install failed")
                                        }
                                    }
                                    val error = result.error
                                    if (error != null) {
                                        status = error
                                    } else {
                                        activity.startActivity(result.intent!!)
                                    }
                                    // Runs after both success and error, polling against the
                                    // version captured at click time until it changes.
                                    watchInstalled(pm, pkg, installedCode) { bump() }
                                }
                            } else {
                                // The store's own row gets no launch; it only reports that it is
                                // already open.
                                if (isSelf) {
                                    status = "Store is open"
                                    return@Button
                                }
                                // getLaunchIntentForPackage is null for packages that have no
                                // launcher activity.
                                ctx.packageManager.getLaunchIntentForPackage(pkg)?.let {
                                    activity.startActivity(it)
                                } ?: run {
                                    status = "Open unavailable"
                                }
                            }
                        }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text(when { update -> "Update"; installed -> "Open"; else -> "Get" }) }
                        if (installed && !isSelf) {
                            OutlinedButton(onClick = {
                                status = "Uninstall requested"
                                bump()
                                try {
                                    // Goes through the result launcher, so returning from the
                                    // uninstall screen bumps the rows and may mark the status
                                    // "Cancelled".
                                    action.launch(uninstallIntent(pkg))
                                } catch (e: Throwable) {
                                    status = "Uninstall unavailable"
                                }
                            }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Uninstall") }
                        }
                    }
                }
            }
        }
    }
}

private suspend fun watchInstalled(pm: PackageManager, pkg: String, before: Int?, onTick: () -> Unit): Boolean {
    // Polls at most 80 times, 750 ms apart, which is about 60 seconds. Any change counts,
    // including null to a code (a first install) or a code to null (a removal).
    repeat(80) {
        delay(750)
        onTick()
        if (installedVersion(pm, pkg) != before) {
            return true
        }
    }
    return false
}

/** Bundled icons for apps that ship in the store catalog, so their artwork shows even
 *  before they are installed (otherwise a missing app falls back to a letter tile). */
private fun catalogIcon(pkg: String): Int = when (pkg) {
    "app.keep.mail" -> R.drawable.icon_mail
    "app.keep.music" -> R.drawable.icon_music
    "app.keep.photos" -> R.drawable.icon_photos
    "app.keep.drive" -> R.drawable.icon_drive
    "app.keep.vpn" -> R.drawable.icon_vpn
    "app.keep.maps" -> R.drawable.icon_maps
    "app.keep.freetube" -> R.drawable.icon_freetube
    "app.keep.life" -> R.drawable.icon_life
    "app.keep.notes" -> R.drawable.icon_notes
    "app.keep.chat" -> R.drawable.icon_chat
    "app.keep.browser" -> R.drawable.icon_browser
    "app.keep.weather" -> R.drawable.icon_weather
    "app.keep.store" -> R.drawable.icon_store
    else -> 0
}

@Composable
private fun StoreAppIcon(ctx: Context, pkg: String, name: String, installed: Boolean) {
    // A bundled catalog icon takes priority over the installed app's own icon.
    val res = catalogIcon(pkg)
    if (res != 0) {
        Image(painterResource(res), name, modifier = Modifier.size(40.dp))
        return
    }
    // Re-read when the package is installed or removed, so an install swaps the tile for its icon.
    val bmp = remember(pkg, installed) { runCatching { ctx.packageManager.getApplicationIcon(pkg).toBitmap(96, 96) }.getOrNull() }
    // Falls back to a white tile with the first letter of the name when the package is not
    // installed or its icon can't be read. An empty name gives a blank tile.
    if (bmp != null) {
        Image(bmp.asImageBitmap(), name, modifier = Modifier.size(40.dp))
    } else {
        Box(Modifier.size(40.dp).background(Color.White), contentAlignment = Alignment.Center) {
            Text(name.take(1).uppercase(), color = Color.Black, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Uses 1024-based steps. For example, 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
 * String.format uses the default locale, so the decimal separator can differ by locale.
 */
private fun formatBytes(n: Long): String {
    if (n <= 0) return "—"
    if (n < 1024) return "$n B"
    val kb = n / 1024.0
    if (kb < 1024) return "%.1f KB".format(kb)
    val mb = kb / 1024.0
    if (mb < 1024) return "%.1f MB".format(mb)
    return "%.2f GB".format(mb / 1024.0)
}

private fun installedVersion(pm: PackageManager, pkg: String): Int? {
    // An empty package name counts as not installed, without asking the package manager.
    if (pkg.isEmpty()) return null
    // longVersionCode.toInt() keeps only the low 32 bits of the version code.
    return try {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and up take the flags object; older releases use the int-flag overload.
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") pm.getPackageInfo(pkg, 0)
        }).longVersionCode.toInt()
    } catch (e: Exception) {
        // NameNotFoundException, or any other failure, reads as not installed.
        null
    }
}

private fun uninstallIntent(pkg: String) =
    Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")).apply {
        // Asks the uninstaller to report a result code back to the launcher.
        putExtra(Intent.EXTRA_RETURN_RESULT, true)
    }

/**
 * Opens this app's "install unknown apps" settings page.
 */
private fun unknownSourcesIntent(pkg: String) =
    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$pkg"))

/**
 * A fresh install prefers the system view intent and returns it for the caller to start. An
 * update, or a fresh install with no activity able to handle the view intent, commits a session
 * instead and returns null.
 */
private fun installApkFile(activity: MainActivity, file: File, pkg: String, isUpdate: Boolean): Intent? =
    if (!isUpdate) viewApkIntent(activity, file, pkg) ?: run { installApkSession(activity, file, pkg); null }
    else run { installApkSession(activity, file, pkg); null }

private fun viewApkIntent(activity: MainActivity, file: File, pkg: String): Intent? {
    // The authority is the package name plus ".files". FileProvider throws
    // IllegalArgumentException if the file lies outside that provider's configured paths.
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Tells the system installer this APK comes from a known source.
        putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        putExtra(Intent.EXTRA_RETURN_RESULT, true)
    }
    val targets = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    // Grants read access to each matching handler explicitly, in addition to the flag on the
    // intent.
    targets.forEach { activity.grantUriPermission(it.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    // Returns null when no activity can open the APK.
    return intent.takeIf { targets.isNotEmpty() }
}

fun installApkSession(activity: MainActivity, file: File, pkg: String) {
    val installer = activity.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
        // Names the expected package, so the install fails if the APK's package differs.
        if (pkg.isNotEmpty()) setAppPackageName(pkg)
        setSize(file.length())
        // Requiring user action means the session first reports STATUS_PENDING_USER_ACTION, which
        // onInstallStatus turns into the confirmation screen.
        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and up, asks to become this package's update owner and marks the source as
            // a store.
            setRequestUpdateOwnership(true)
            setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE)
        }
    }
    val sessionId = installer.createSession(params)
    val session = installer.openSession(sessionId)
    try {
        try {
            // Writes the APK as one entry named app.apk, with its length declared up front.
            session.openWrite("app.apk", 0, file.length()).use { out ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of file, which ends the copy.
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                    }
                }
                // Flushes the written bytes to disk before the stream closes and the session
                // commits.
                session.fsync(out)
            }
            // FLAG_MUTABLE lets the installer fill status extras into the intent. Using sessionId
            // as the request code keeps one PendingIntent per session.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            val pending = PendingIntent.getActivity(
                activity,
                sessionId,
                Intent(activity, MainActivity::class.java).apply {
                    action = "app.keep.store.INSTALL_STATUS"
                    setPackage(activity.packageName)
                },
                flags
            )
            // The commit returns at once; the status arrives later through onInstallStatus.
            session.commit(pending.intentSender)
        } catch (e: Exception) {
            // Abandons the half-written session, then rethrows so the caller sees the failure.
            runCatching { session.abandon() }
            throw e
        }
    } finally {
        // Closes the session on every path, and ignores any error from closing.
        runCatching { session.close() }
    }
}
