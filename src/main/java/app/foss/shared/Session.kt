/*
 * Holds the signed-in Session in SharedPreferences. save writes all four fields, load rebuilds
 * them, and clear empties the file. StoreLogin reads the same file through the Store's package
 * context and turns any failure into null.
 */
package app.foss.shared

import android.content.Context

/** A signed-in account on a Keep server: the bearer token, the API base, an optional custom CA. */
data class Session(val token: String, val apiBase: String, val caPem: String, val username: String)

/** Thrown by KeepApi when the server answers 401: the session is no longer accepted. */
class AuthExpired : Exception("session expired")

/** Keeps the signed-in session across launches, in the app's SharedPreferences. */
class SessionStore(ctx: Context) {
    /**
     * StoreLogin opens this same file name from the Store's package, so the name is shared between
     * apps.
     */
    private val prefs = ctx.getSharedPreferences("keep_session", Context.MODE_PRIVATE)

    fun load(): Session? {
        // The token marks a saved session; without it the other keys are ignored and null is
        // returned.
        val token = prefs.getString("token", null) ?: return null
        return Session(token, prefs.getString("apiBase", "")!!, prefs.getString("caPem", "")!!, prefs.getString("username", "")!!)
    }

    fun save(s: Session) {
        prefs.edit().putString("token", s.token).putString("apiBase", s.apiBase).putString("caPem", s.caPem)
            .putString("username", s.username).apply()
    }

    fun clear() { prefs.edit().clear().apply() }
}

/** The session that the Store app has saved, for another Keep app's "Use Store login". */
object StoreLogin {
    // Null when the Store isn't installed, has no session, or its storage can't be read from here.
    fun load(ctx: Context): Session? = runCatching { SessionStore(ctx.createPackageContext(STORE_PACKAGE, 0)).load() }.getOrNull()
}
