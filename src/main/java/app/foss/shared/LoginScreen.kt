/*
 * Gates a Compose app behind sign-in, keeping the current session in Compose state that starts
 * from SessionStore. While that session is null the login form shows; its onOk callback saves the
 * new session and sets the state, so recomposition swaps in the app. With a session, a KeepApi is
 * built for it, and its onUnauthorized hook clears the store and nulls the state, which brings the
 * form back. The form runs KeepApi.authenticate on the IO dispatcher and passes any resulting
 * session to onOk.
 */
package app.foss.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A clientClass equal to this gives the form its Store wording and hides the reuse-Store-login
 * button.
 */
private const val APPS_CLIENT = "store"

/** Themed gate: login screen when no saved session, else the wrapped app (with a store-update banner on top). */
@Composable
fun SignedInApp(clientClass: String, content: @Composable (KeepApi, SessionStore) -> Unit) {
    KeepTheme {
        val ctx = LocalContext.current
        val store = remember { SessionStore(ctx) }
        // Because of remember, store.load() runs only on first composition; after that the session
        // changes only through the onOk and onUnauthorized assignments.
        var session by remember { mutableStateOf(store.load()) }
        if (session == null) {
            LoginScreen(clientClass, onOk = { store.save(it); session = it })
        } else {
            // Keyed on session, so a new client is built only when the session changes; the !!
            // holds because this branch runs only when session is non-null.
            val api = remember(session) { KeepApi(session!!) }
            // Reassigned on each recomposition of this branch; nulling the session makes the gate
            // render the login form again.
            api.onUnauthorized = { store.clear(); session = null }
            // Touch the account once per session; failures are ignored.
            LaunchedEffect(session) {
                runCatching { withContext(Dispatchers.IO) { api.me() } }
            }
            Column(Modifier.fillMaxSize()) {
                StoreUpdateBanner { api.storeApps() }
                // weight(1f) gives the wrapped content all the height the banner leaves.
                Box(Modifier.weight(1f)) { content(api, store) }
            }
        }
    }
}

@Composable
fun LoginScreen(clientClass: String, onOk: (Session) -> Unit) {
    val ctx = LocalContext.current
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeVisible by remember { mutableStateOf(false) }
    // An empty string means no error text is shown.
    var err by remember { mutableStateOf("") }
    // One-tap reuse: if the user already signed into the Store, offer that same session here.
    val fromStore = remember { StoreLogin.load(ctx) }
    val scope = rememberCoroutineScope()

    // Runs in the composition's coroutine scope, so it is cancelled if the form leaves
    // composition; clearing err first drops the previous attempt's message, and a blank code is
    // sent as a null totp.
    fun go(createAccount: Boolean) = scope.launch {
        err = ""
        runCatching {
            withContext(Dispatchers.IO) {
                KeepApi.authenticate(
                    // A setting, so that runs and tests can point the app at another server.
                    System.getProperty("keep.server", "https://server.example"),
                    user,
                    pass,
                    totp = code.ifBlank { null },
                    clientClass = clientClass,
                    caPem = "",
                    register = createAccount,
                )
            }
        }.onSuccess(onOk).onFailure {
            // Example: a first failed login with the code field hidden reveals the field and asks
            // for the 2FA code; a second failure, now with the field showing, gives "Login
            // failed". A failed account creation always gets its own message and never reveals the
            // field.
            err = when {
                createAccount -> "Could not create account"
                !codeVisible -> {
                    codeVisible = true
                    "Login failed. If you use 2FA, enter the code."
                }
                else -> "Login failed"
            }
        }
    }

    Column(Modifier.padding(20.dp)) {
        val storeApp = clientClass == APPS_CLIENT
        Text(if (storeApp) "Store" else "Minus", style = MaterialTheme.typography.headlineMedium)
        Text(
            if (storeApp) "Log in to install apps from this Minus server."
            else "Log in to your Minus account",
            modifier = Modifier.padding(top = 8.dp),
            style = if (storeApp) MaterialTheme.typography.bodySmall else MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))
        // Shown only when a Store session exists and this screen is not the Store itself; tapping
        // hands that session straight to onOk with no network call.
        if (fromStore != null && !storeApp) {
            Button(onClick = { onOk(fromStore) }, modifier = Modifier.fillMaxWidth()) {
                Text("Use Store login (${fromStore.username})")
            }
            Spacer(Modifier.height(8.dp))
        }
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Username") },
        )
        OutlinedTextField(
            value = pass,
            onValueChange = { pass = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
        )
        // Hidden until a login fails or the user asks for it; its text is still sent if it is
        // hidden again, which this code never does.
        if (codeVisible) {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("2FA code") },
            )
        }
        if (err.isNotEmpty()) Text(err, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(8.dp))
        Button(onClick = { go(false) }, modifier = Modifier.fillMaxWidth()) {
            Text(if (storeApp) "Log in" else "Log in to your Minus account")
        }
        TextButton(onClick = { go(true) }, modifier = Modifier.fillMaxWidth()) {
            Text(if (storeApp) "Create account" else "Create your Minus account")
        }
        // The manual reveal hides itself once the code field is showing.
        if (!codeVisible) {
            TextButton({ codeVisible = true }, modifier = Modifier.fillMaxWidth()) { Text("I have a 2FA code") }
        }
    }
}
