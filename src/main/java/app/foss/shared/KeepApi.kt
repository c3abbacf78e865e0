/*
 * Wraps the Keep server's HTTP API in blocking calls that return parsed JSON objects, lists, bytes
 * or files. Every call except upload goes through req, which joins the session's base URL with a
 * path, adds the bearer token and any extra headers, picks the verb, and runs it on an OkHttp
 * client built by client. Both req and upload pass the response through rejectAuth, so a 401
 * closes it, posts onUnauthorized to the main thread and throws AuthExpired. The companion's
 * authenticate uses a token-less instance to log in or register, and returns the Session that
 * later instances are built from.
 */
package app.foss.shared

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLEncoder
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * KeepApi — Kotlin client for the Keep server API.
 * TLS opts: trust a custom CA (caPem).
 */
class KeepApi(private val session: Session) {
    /**
     * Also read by the companion's authenticate through its bootstrap instance, so both paths
     * parse replies the same way.
     */
    val json = Json { ignoreUnknownKeys = true }

    /** Invoked (on the main thread) whenever the server rejects the session (HTTP 401);
     *  req() then throws AuthExpired to the caller. */
    var onUnauthorized: (() -> Unit)? = null

    // `longRead` for file transfer (upload/download can take minutes); the JSON calls keep
    // OkHttp's short defaults.
    private fun client(longRead: Boolean = false): OkHttpClient {
        // A fresh client is built for every request, so no connection pool or settings carry over
        // between calls.
        val b = OkHttpClient.Builder()
        // Without longRead the builder keeps OkHttp's default timeouts, so a large download on a
        // JSON-style call could hit the short read limit.
        if (longRead) {
            b.connectTimeout(30, TimeUnit.SECONDS)
            b.readTimeout(15, TimeUnit.MINUTES)   // waiting on the server to stream a big file
            b.writeTimeout(15, TimeUnit.MINUTES)
        }
        // Only a non-empty caPem replaces the socket factory; with an empty one the platform's
        // default trust store decides.
        if (session.caPem.isNotEmpty()) {
            val tm = trustManagerFromPem(session.caPem)
            // Passing null key managers means no client certificate is offered; the trust manager
            // is the only TLS customisation.
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), null) }
            // OkHttp needs the X509TrustManager passed beside the socket factory so it can clean
            // certificate chains with the same trust rules.
            b.sslSocketFactory(ssl.socketFactory, tm)
        }
        return b.build()
    }

    // Accepts PEM text (with "BEGIN CERTIFICATE") or bare base64 DER.
    private fun trustManagerFromPem(pem: String): X509TrustManager {
        // CertificateFactory parses both PEM text and raw DER, so PEM is handed over as its bytes
        // and only bare base64 needs decoding first.
        val der: ByteArray = if (pem.contains("BEGIN CERTIFICATE"))
            pem.toByteArray()
        else
            Base64.decode(pem, Base64.DEFAULT)
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der))
        // The key store is empty before this entry, so once caPem is set only a server chain
        // ending at this one certificate is accepted, not the system CAs.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("keep-ca", cert) }
        // A default TrustManagerFactory built from a key store yields an X509 trust manager first,
        // which the cast relies on.
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            .trustManagers[0] as X509TrustManager
    }

    /**
     * Blocking call that returns an open Response the caller must close or use; a 401 never
     * reaches the caller because rejectAuth throws first.
     */
    internal fun req(path: String, method: String = "GET", body: ByteArray? = null, contentType: String = "application/json", extra: Map<String, String> = emptyMap(), longRead: Boolean = false): Response {
        val b = Request.Builder().url(session.apiBase.trimEnd('/') + path)
        // An empty token, as in the authenticate bootstrap, sends no Authorization header at all.
        if (session.token.isNotEmpty()) b.header("Authorization", "Bearer ${session.token}")
        // header() replaces any earlier value with the same name, so an extra entry can override
        // the Authorization header set above.
        extra.forEach { (k, v) -> b.header(k, v) }
        // Parsed on every call, even GET and DELETE where no body is sent; a malformed string
        // makes toMediaType throw before any request goes out.
        val media = contentType.toMediaType()
        // No else branch: "GET" or any other string leaves the builder at its GET default, and
        // DELETE ignores body.
        when (method) {
            "POST" -> b.post((body ?: ByteArray(0)).toRequestBody(media))
            "PUT" -> b.put((body ?: ByteArray(0)).toRequestBody(media))
            "DELETE" -> b.delete()
        }
        // execute blocks the calling thread; Android rejects network calls on the main thread, so
        // callers must run this elsewhere.
        val r = client(longRead).newCall(b.build()).execute()
        // Checked before returning, so the 401 handling is shared by every req caller without each
        // checking the code.
        rejectAuth(r)
        return r
    }

    /**
     * Shared by req and upload; any status other than 401 passes through unchanged for the caller
     * to judge.
     */
    private fun rejectAuth(r: Response) {
        if (r.code == 401) {
            // Closed here because the throw means the caller never receives the response to close.
            r.close()
            // The callback is posted, not run, so it fires on the main thread after AuthExpired
            // has already been thrown on this one.
            onUnauthorized?.let { cb -> Handler(Looper.getMainLooper()).post { cb() } }
            throw AuthExpired()
        }
    }

    /**
     * No success check: any non-401 reply body is parsed, so an error page that is not a JSON
     * object throws while parsing.
     */
    fun me(): JsonObject { req("/v1/me").use { return json.parseToJsonElement(it.body!!.string()).jsonObject } }

    // objects, optionally filtered by kind
    fun objects(kind: String? = null): List<JsonObject> {
        // Without kind the bare list path is used; "photo" gives "/v1/objects?kind=photo".
        val path = "/v1/objects" + (kind?.let { "?kind=$it" } ?: "")
        // A failed status gives an empty list, and so does a successful reply without an "objects"
        // array.
        req(path).use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["objects"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    // raw upload: metadata rides in headers, body is the raw bytes.
    // onProgress(sent, total) lets the UI show upload progress.
    fun upload(name: String, mime: String, kind: String, data: ByteArray, onProgress: ((Long, Long) -> Unit)? = null): JsonObject {
        // A blank mime falls back to a generic binary type, since toMediaType needs a valid
        // string.
        val media = mime.ifBlank { "application/octet-stream" }.toMediaType()
        // A custom body writes the caller's array as-is with a known length, so no copy into
        // another body object is made.
        val body = object : RequestBody() {
            override fun contentType(): MediaType = media
            override fun contentLength(): Long = data.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                sink.write(data)
                // Progress is reported once, after the whole array is written, always as (size,
                // size).
                onProgress?.invoke(data.size.toLong(), data.size.toLong())
            }
        }
        // Built without req so it can carry the custom body and metadata headers; the
        // Authorization header is set even when the token is empty.
        val b = Request.Builder().url(session.apiBase.trimEnd('/') + "/v1/objects")
            .header("Authorization", "Bearer ${session.token}").header("X-Keep-Name", headerName(name)).header("X-Keep-Kind", kind).post(body)
        // Runs with long timeouts; 401 goes through rejectAuth, another failure throws "upload
        // <code>", and success returns the stored object's JSON.
        client(longRead = true).newCall(b.build()).execute().use { rejectAuth(it); if (!it.isSuccessful) error("upload ${it.code}"); return json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    // A header carries ASCII only: the name rides percent-encoded and the server decodes it.
    private fun headerName(name: String): String = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    // notes (payload; first line of the text = title)
    fun notes(): List<JsonObject> {
        // A successful reply must hold a "notes" array; without it the !! throws instead of
        // returning an empty list.
        req("/v1/notes").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["notes"]!!.jsonArray.map { it.jsonObject } }
    }
    /**
     * Creates a new note each call via POST, unlike notePut which can also update.
     */
    fun saveNote(text: String) {
        // The title is the text's first line: "Groceries\nmilk" gives "Groceries"; empty text
        // yields one empty line, so the title is "".
        val payload = buildJsonObject { put("title", text.lineSequence().firstOrNull() ?: ""); put("text", text) }
        // Body shape is {"payload":{"title":…,"text":…}}; a failed status throws "note <code>".
        req("/v1/notes", "POST", buildJsonObject { put("payload", payload) }.toString().toByteArray()).use { if (!it.isSuccessful) error("note ${it.code}") }
    }

    // life (live tracking)
    fun circles(): List<JsonObject> {
        // Like notes, a missing "circles" array in a successful reply throws rather than giving an
        // empty list.
        req("/v1/life/circles").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["circles"]!!.jsonArray.map { it.jsonObject } }
    }
    /**
     * No status check: the reply body is parsed whatever the code, except 401 which req turns into
     * AuthExpired.
     */
    fun createCircle(name: String): JsonObject =
        req("/v1/life/circles", "POST", buildJsonObject { put("name", name) }.toString().toByteArray()).use { json.parseToJsonElement(it.body!!.string()).jsonObject }
    // join a circle via its invite code
    fun joinCircle(code: String): JsonObject =
        req("/v1/life/join", "POST", buildJsonObject { put("code", code) }.toString().toByteArray()).use { json.parseToJsonElement(it.body!!.string()).jsonObject }
    /**
     * The id is placed in the path as given, and the reply is parsed without a status check.
     */
    fun circle(id: String): JsonObject { req("/v1/life/circles/$id").use { return json.parseToJsonElement(it.body!!.string()).jsonObject } }
    // share my location (+battery) with a circle
    fun ping(circleId: String, lat: Double, lon: Double, accuracy: Float, battery: Int, charging: Boolean, sharing: Boolean = true, checkin: Boolean = false, label: String = "", speed: Float = 0f) {
        // accuracy and speed are widened to Double for the JSON builder; sharing and checkin flags
        // ride in the same body.
        val b = buildJsonObject {
            put("circle_id", circleId); put("lat", lat); put("lon", lon); put("accuracy", accuracy.toDouble())
            put("battery", battery); put("charging", charging); put("speed", speed.toDouble()); put("sharing", sharing)
            put("checkin", checkin); put("label", label)
        }
        // The response is closed unread, so a failed ping is silent except for 401, which still
        // throws.
        req("/v1/life/ping", "POST", b.toString().toByteArray()).close()
    }
    /**
     * Sends DELETE on the circle path itself; any failed status throws "leave <code>".
     */
    fun leaveCircle(id: String) { req("/v1/life/circles/$id", "DELETE").use { if (!it.isSuccessful) error("leave ${it.code}") } }
    /**
     * Reads an existing invite with GET, where lifeInvite POSTs to mint one; failure gives null.
     */
    fun lifeInviteCode(circleId: String): JsonObject? {
        req("/v1/life/circles/$circleId/invite").use { return if (it.isSuccessful) json.parseToJsonElement(it.body!!.string()).jsonObject else null }
    }
    /**
     * radiusM is sent in metres as "radius_m", 150 when not given.
     */
    fun addLifePlace(circleId: String, name: String, lat: Double, lon: Double, radiusM: Double = 150.0): JsonObject {
        val b = buildJsonObject { put("name", name); put("lat", lat); put("lon", lon); put("radius_m", radiusM) }
        // Failure throws "place <code>"; success returns the created place JSON.
        req("/v1/life/circles/$circleId/places", "POST", b.toString().toByteArray()).use { if (!it.isSuccessful) error("place ${it.code}"); return json.parseToJsonElement(it.body!!.string()).jsonObject }
    }
    /**
     * Shares the "place <code>" error message with addLifePlace.
     */
    fun deleteLifePlace(circleId: String, placeId: String) {
        req("/v1/life/circles/$circleId/places/$placeId", "DELETE").use { if (!it.isSuccessful) error("place ${it.code}") }
    }
    // Your mail address. Read from the server (`address`), never constructed here.
    fun mailAddress(): String = mailBox()["address"]?.jsonPrimitive?.content ?: ""
    // the mail box info (empty object on failure)
    fun mailBox(): JsonObject {
        // Failure returns an empty object, so mailAddress then finds no "address" and falls back
        // to "".
        req("/v1/mail/address").use { r -> if (!r.isSuccessful) return buildJsonObject {}
            return json.parseToJsonElement(r.body!!.string()).jsonObject }
    }
    // a folder's index
    fun mailIndex(folder: String = "inbox"): JsonObject {
        // Failure returns an empty object, which mailList turns into an empty list.
        req("/v1/mail?folder=$folder").use { r -> if (!r.isSuccessful) return buildJsonObject {}
            return json.parseToJsonElement(r.body!!.string()).jsonObject }
    }
    /**
     * Missing "messages" in the index, including the empty failure object, gives an empty list.
     */
    fun mailList(folder: String = "inbox"): List<JsonObject> =
        mailIndex(folder)["messages"]?.jsonArray?.map { it.jsonObject } ?: emptyList()

    // auth header value for the media endpoints
    fun bearer(): String = "Bearer ${session.token}"
    // URL of a small preview file for thumbnails
    fun thumbUrl(objectId: String): String = session.apiBase.trimEnd('/') + "/v1/objects/$objectId/thumb"
    // download URL for a media object's content
    fun contentUrl(objectId: String): String = session.apiBase.trimEnd('/') + "/v1/objects/$objectId/content"
    // list the app store catalog
    fun storeApps(): List<JsonObject> {
        // A successful reply without an "apps" array throws through !!.
        req("/v1/store/apps").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["apps"]!!.jsonArray.map { it.jsonObject } }
    }
    // download a package's APK into memory
    fun downloadApk(appId: String): ByteArray {
        // Whole APK is held in memory; use downloadApkTo for large packages.
        req("/v1/store/apps/$appId/apk", longRead = true).use { r -> if (!r.isSuccessful) error("apk"); return r.body!!.bytes() }
    }

    // Stream a package APK straight to a file in 256 KB chunks, reporting progress (read, total).
    fun downloadApkTo(appId: String, dest: File, onProgress: ((Long, Long) -> Unit)? = null) {
        // Timeouts are the 15-minute ones, since the body is streamed during the loop below.
        req("/v1/store/apps/$appId/apk", longRead = true).use { r ->
            if (!r.isSuccessful) error("apk ${r.code}")
            val body = r.body!!
            // contentLength is -1 when the server sends no length, so onProgress may get total =
            // -1.
            val total = body.contentLength()
            // Counts bytes written so far, used both for progress and for the size check at the
            // end.
            var read = 0L
            // Opening the stream creates or truncates dest before any byte arrives.
            dest.outputStream().use { out ->
                val buf = ByteArray(256 * 1024)
                // The stream is read to its end; closing is left to the response's use block.
                val ins = body.byteStream()
                while (true) {
                    // read may return fewer bytes than the 256 KB buffer, so progress calls do not
                    // map to fixed chunks; -1 marks the end.
                    val n = ins.read(buf); if (n <= 0) break
                    out.write(buf, 0, n); read += n
                    // Called after every chunk, e.g. (262144, 800000) after one full buffer of an
                    // 800000-byte body.
                    onProgress?.invoke(read, total)
                }
            }
            // A body under 1000 bytes is treated as no APK and throws "apk empty" after the file
            // has been written.
            if (read < 1000) error("apk empty")
        }
    }
    // download the original bytes of a media object
    fun downloadContent(objectId: String): ByteArray {
        // Same memory trade-off as downloadApk; failure throws "content <code>".
        req("/v1/objects/$objectId/content", longRead = true).use { r -> if (!r.isSuccessful) error("content ${r.code}"); return r.body!!.bytes() }
    }
    // STREAM the original bytes of a media object straight to a file.
    fun downloadContentTo(objectId: String, dest: File, onProgress: ((Long, Long) -> Unit)? = null) {
        // Streams like downloadApkTo but with no minimum size check, so an empty body gives an
        // empty file.
        req("/v1/objects/$objectId/content", longRead = true).use { r ->
            if (!r.isSuccessful) error("content ${r.code}")
            // Progress again reports total -1 when the length is unknown.
            val body = r.body!!
            val total = body.contentLength()
            var read = 0L
            // dest is truncated on open, so a failure mid-stream leaves a partial file.
            dest.outputStream().use { out ->
                val buf = ByteArray(256 * 1024)
                val ins = body.byteStream()
                // A read of 0 or -1 ends the loop; each positive read is written and reported.
                while (true) { val n = ins.read(buf); if (n <= 0) break; out.write(buf, 0, n); read += n; onProgress?.invoke(read, total) }
            }
        }
    }
    // delete an object
    fun deleteObject(objectId: String) { req("/v1/objects/$objectId", "DELETE").close() }
    // trash an object via the /trash route
    fun trashObject(objectId: String) { req("/v1/objects/$objectId/trash", "POST", ByteArray(0)).close() }
    // trash an object; if the /trash route fails, fall back to a plain DELETE
    fun removeObject(objectId: String) {
        // The trash response is closed inside use before the fallback call starts.
        val done = req("/v1/objects/$objectId/trash", "POST", ByteArray(0)).use { it.isSuccessful }
        // Any non-2xx trash reply triggers the DELETE; a 401 from trash throws in req and skips
        // it.
        if (!done) req("/v1/objects/$objectId", "DELETE").close()
    }
    // maps tile URL
    fun tileUrl(z: Int, x: Int, y: Int, source: String = ""): String =
        session.apiBase.trimEnd('/') + "/v1/tiles/$z/$x/$y?source=$source"
    /**
     * Missing "layers" or a failed status gives an empty list.
     */
    fun mapsLayers(): List<JsonObject> {
        req("/v1/maps/layers").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["layers"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    // POIs in view bbox
    fun mapsPois(south: Double, west: Double, north: Double, east: Double): List<JsonObject> {
        // The box edges go into the query as Kotlin renders Doubles, e.g. "south=52.1&west=4.3".
        req("/v1/maps/pois?south=$south&west=$west&north=$north&east=$east").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["pois"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    fun mapFavorites(): List<JsonObject> {
        // Missing "mapfavs" or a failed status gives an empty list.
        req("/v1/mapfavs").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["mapfavs"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    // save a map favorite. POST a new record; pass id to PUT-replace an existing one.
    fun mapFavoriteSave(name: String, lat: Double, lon: Double, kind: String = "favorite", id: String? = null): JsonObject {
        // Fields are wrapped under "payload", the same shape notes and vault entries use.
        val payload = buildJsonObject { put("name", name); put("lat", lat); put("lon", lon); put("kind", kind) }
        val body = buildJsonObject { put("payload", payload) }.toString().toByteArray()
        // A null or blank id creates with POST; any other id replaces that record with PUT.
        val (path, method) = if (id.isNullOrBlank()) "/v1/mapfavs" to "POST" else "/v1/mapfavs/$id" to "PUT"
        // No status check: the reply body is parsed whatever the code.
        req(path, method, body).use { r -> return json.parseToJsonElement(r.body!!.string()).jsonObject }
    }
    fun mapFavoriteDelete(id: String) { req("/v1/mapfavs/$id", "DELETE").close() }
    // vault entries: {title,url,username,password} in a payload object
    fun vaultList(): List<JsonObject> {
        // Missing "vault" or a failed status gives an empty list.
        req("/v1/vault").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["vault"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    fun vaultSave(title: String, url: String, username: String, password: String, id: String? = null): JsonObject {
        // The password travels in the JSON body to the server; no hashing or encryption is done
        // here.
        val payload = buildJsonObject { put("title", title); put("url", url); put("username", username); put("password", password) }
        val body = buildJsonObject { put("payload", payload) }.toString().toByteArray()
        // Same create-or-replace choice as mapFavoriteSave.
        val (path, method) = if (id.isNullOrBlank()) "/v1/vault" to "POST" else "/v1/vault/$id" to "PUT"
        // Unlike the map favorite save, a failed status throws "vault".
        req(path, method, body).use { r -> if (!r.isSuccessful) error("vault"); return json.parseToJsonElement(r.body!!.string()).jsonObject }
    }
    /**
     * Status is ignored; only a 401 surfaces.
     */
    fun vaultDelete(id: String) { req("/v1/vault/$id", "DELETE").close() }
    // get one note (null on failure)
    fun noteGet(id: String): JsonObject? {
        // Any non-2xx status returns null, not an exception.
        req("/v1/notes/$id").use { r -> return if (r.isSuccessful) json.parseToJsonElement(r.body!!.string()).jsonObject else null }
    }
    // create (id null/blank → POST) or update (PUT) a note from title+text
    fun notePut(id: String?, title: String, text: String): JsonObject {
        val payload = buildJsonObject { put("title", title); put("text", text) }
        val body = buildJsonObject { put("payload", payload) }.toString().toByteArray()
        // A blank id counts as new, so "" creates a note rather than updating one.
        val (path, method) = if (id.isNullOrBlank()) "/v1/notes" to "POST" else "/v1/notes/$id" to "PUT"
        // The reply is parsed without a status check.
        req(path, method, body).use { r -> return json.parseToJsonElement(r.body!!.string()).jsonObject }
    }
    fun noteDelete(id: String) { req("/v1/notes/$id", "DELETE").close() }
    // open a message (null on failure)
    fun mailGet(id: String): JsonObject? {
        // Any non-2xx status gives null.
        req("/v1/mail/$id").use { r -> return if (r.isSuccessful) json.parseToJsonElement(r.body!!.string()).jsonObject else null }
    }
    // per-message state + folders: POST read|unread, POST move {folder}, DELETE purge.
    fun mailRead(id: String) { req("/v1/mail/$id/read", "POST", ByteArray(0)).close() }
    /**
     * The target folder goes in the JSON body; the response is closed unread.
     */
    fun mailMove(id: String, folder: String) {
        req("/v1/mail/$id/move", "POST", buildJsonObject { put("folder", folder) }.toString().toByteArray()).close()
    }
    // recent pings in a circle
    fun lifePings(circleId: String): List<JsonObject> {
        // Missing "pings" or a failed status gives an empty list.
        req("/v1/life/circles/$circleId/pings").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["pings"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    // mint an invite
    fun lifeInvite(circleId: String): JsonObject? {
        // POST mints a new invite where lifeInviteCode only reads; failure gives null.
        req("/v1/life/circles/$circleId/invite", "POST", ByteArray(0)).use { r -> return if (r.isSuccessful) json.parseToJsonElement(r.body!!.string()).jsonObject else null }
    }
    // send plain text to one or more addresses; attachments ride along, a draft id is passed when sending a saved draft.
    fun mailSend(to: List<String>, subject: String, body: String, draftId: String? = null, attachments: List<JsonObject> = emptyList()) {
        val b = buildJsonObject {
            put("subject", subject)
            put("body", body)
            put("to", JsonArray(to.map { JsonPrimitive(it.trim()) }))
            // draft_id is only sent when non-blank, so a fresh message carries no draft key.
            if (!draftId.isNullOrBlank()) put("draft_id", draftId)
            // Attachment objects are sent as the caller built them, and only when the list is
            // non-empty.
            if (attachments.isNotEmpty()) put("attachments", JsonArray(attachments))
        }
        req("/v1/mail", "POST", b.toString().toByteArray()).use {
            // The reply body is not read; only failure, thrown as "send", is reported.
            if (!it.isSuccessful) error("send")
        }
    }
    // save a draft
    fun mailDraft(to: List<String>, subject: String, body: String, id: String? = null, attachments: List<JsonObject> = emptyList()): JsonObject {
        // Same body as mailSend except the draft id key is "id".
        val b = buildJsonObject {
            put("subject", subject); put("body", body); put("to", JsonArray(to.map { JsonPrimitive(it.trim()) }))
            if (!id.isNullOrBlank()) put("id", id)
            if (attachments.isNotEmpty()) put("attachments", JsonArray(attachments))
        }
        req("/v1/mail/draft", "POST", b.toString().toByteArray()).use {
            // A failed status throws "draft"; success returns the saved draft, whose id can be
            // passed back to update it.
            if (!it.isSuccessful) error("draft")
            return json.parseToJsonElement(it.body!!.string()).jsonObject
        }
    }
    // mark unread; permanently delete
    fun mailUnread(id: String) { req("/v1/mail/$id/unread", "POST", ByteArray(0)).close() }
    /**
     * DELETE on the message itself, where mailMove only relocates it.
     */
    fun mailPurge(id: String) { req("/v1/mail/$id", "DELETE").close() }
    // search places
    fun mapsSearch(q: String): List<JsonObject> {
        // The query is form-encoded, so spaces become "+" here, unlike chatKeys which turns them
        // into %20.
        val enc = URLEncoder.encode(q, "UTF-8")
        req("/v1/maps/search?q=$enc").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["results"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    // coordinate → place
    fun mapsReverse(lat: Double, lon: Double): JsonObject? {
        // Any non-2xx status gives null.
        req("/v1/maps/reverse?lat=$lat&lon=$lon").use { r -> return if (r.isSuccessful) json.parseToJsonElement(r.body!!.string()).jsonObject else null }
    }
    // route between two points; profile defaults to "driving"
    fun mapsRoute(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double, profile: String = "driving"): JsonObject? {
        // Coordinates and profile are placed in the query unencoded; failure gives null.
        req("/v1/maps/route?from_lat=$fromLat&from_lon=$fromLon&to_lat=$toLat&to_lon=$toLon&profile=$profile")
            .use { r -> return if (r.isSuccessful) json.parseToJsonElement(r.body!!.string()).jsonObject else null }
    }
    // Chat — key directory, send, inbox drain, ack, conversations, people search.
    fun chatPutKeys(obj: JsonObject) {
        // The caller's object is sent unchanged as the key record; a failed status throws "keys".
        req("/v1/chat/keys", "PUT", obj.toString().toByteArray()).use { if (!it.isSuccessful) error("keys") }
    }
    fun chatKeys(username: String): JsonObject? {
        // Encoded as in headerName: "a b+c" becomes "a+b%2Bc" first, then "a%20b%2Bc", so the path
        // segment stays intact.
        val name = URLEncoder.encode(username, "UTF-8").replace("+", "%20")
        req("/v1/chat/keys/$name").use { r -> return if (r.isSuccessful) json.parseToJsonElement(r.body!!.string()).jsonObject else null }
    }
    /**
     * A failed status throws "send"; success returns the server's JSON for the sent message.
     */
    fun chatSend(to: String, type: String, body: String): JsonObject =
        req("/v1/chat/send", "POST", buildJsonObject { put("to", to); put("type", type); put("body", body) }.toString().toByteArray())
            .use { if (!it.isSuccessful) error("send"); json.parseToJsonElement(it.body!!.string()).jsonObject }
    /**
     * after is a cursor passed straight into the query; 0 asks from the start.
     */
    fun chatInbox(after: Long = 0): List<JsonObject> {
        req("/v1/chat/inbox?after=$after").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["messages"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    fun chatAck(ids: List<String>) {
        // The id list is sent as a JSON array of strings; the reply is closed unread.
        req("/v1/chat/ack", "POST", buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }.toString().toByteArray()).close()
    }
    fun chatConversations(): List<JsonObject> {
        // Missing "conversations" or a failed status gives an empty list.
        req("/v1/chat/conversations").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["conversations"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    fun chatPeople(q: String): List<JsonObject> {
        // Form-encoded like mapsSearch, so spaces arrive as "+".
        val enc = URLEncoder.encode(q, "UTF-8")
        req("/v1/chat/people?q=$enc").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["people"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }

    // FreeTube
    fun freetubePin() = req("/v1/freetube/pin").use { if (!it.isSuccessful) error("pin"); json.parseToJsonElement(it.body!!.string()).jsonObject }
    // subscription sync
    fun freetubeSubscriptions(): List<JsonObject> {
        // Missing "subscriptions" or a failed status gives an empty list.
        req("/v1/freetube/subscriptions").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["subscriptions"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    fun putFreetubeSubscriptions(body: ByteArray) {
        // The caller supplies the full body bytes; they are sent as JSON, and failure throws
        // "subs".
        req("/v1/freetube/subscriptions", "PUT", body).use { if (!it.isSuccessful) error("subs") }
    }
    // watch-history sync ({video_id, title, channel, position_s})
    fun freetubeHistory(): List<JsonObject> {
        // Missing "history" or a failed status gives an empty list.
        req("/v1/freetube/history").use { r -> if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject["history"]?.jsonArray?.map { it.jsonObject } ?: emptyList() }
    }
    fun postFreetubeHistory(videoId: String, title: String, channel: String, positionS: Int) {
        // position_s is the playback position as an integer.
        val b = buildJsonObject { put("video_id", videoId); put("title", title); put("channel", channel); put("position_s", positionS) }
        req("/v1/freetube/history", "POST", b.toString().toByteArray()).close()
    }

    // exchange my WireGuard public key for a lease from the server
    fun enroll(wgPublicKey: String): JsonObject =
        req("/v1/enroll", "POST", buildJsonObject { put("wg_public_key", wgPublicKey) }.toString().toByteArray())
            .use { if (!it.isSuccessful) error("enroll"); json.parseToJsonElement(it.body!!.string()).jsonObject }

    /**
     * Holds the login path, which runs before any Session with a token exists.
     */
    companion object {
        /** POST /v1/login or /v1/register → session */
        fun authenticate(base: String, username: String, password: String, totp: String?, clientClass: String, caPem: String, register: Boolean): Session {
            // Trimmed once here so the returned Session stores the base without a trailing slash.
            val apiBase = base.trimEnd('/')
            val body = buildJsonObject {
                put("username", username); put("password", password); put("client_class", clientClass)
                if (!totp.isNullOrBlank()) put("totp", totp)
            }
            val path = if (register) "/v1/register" else "/v1/login"
            // bootstrap client (no token yet) to do the auth call
            val boot = KeepApi(Session("", apiBase, caPem, username))
            // Runs on the bootstrap's client, so a custom caPem already applies to the login call.
            boot.req(path, "POST", body.toString().toByteArray()).use { r ->
                if (!r.isSuccessful) error("auth")
                val obj = boot.json.parseToJsonElement(r.body!!.string()).jsonObject
                // A reply without "token" or "user.username" throws through !!.
                val token = obj["token"]!!.jsonPrimitive.content
                val user = obj["user"]!!.jsonObject["username"]!!.jsonPrimitive.content
                // The stored username comes from the server reply, not from what the caller typed.
                return Session(token, apiBase, caPem, user)
            }
        }
    }
}
