// Stand-in for the Keep server, which can't be had here: a small in-memory server on the JDK's
// HttpServer that answers each call KeepApi makes, reading what the call sends and answering what
// it reads back. Users, the store catalog and the map's places come from keep.json beside this
// file. Sign-in (a fixed 2FA code per user), map tiles, routing and place search are plain
// stand-ins. Run alone with main (port as its argument) or in-process from the tests.
package keep.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class KeepServer(port: Int = 0) {
    private class Fail(val code: Int) : Exception()
    private class Reply(val bytes: ByteArray, val type: String)
    private class Call(val ex: HttpExchange, val user: String, val args: List<String>) {
        val body: ByteArray = ex.requestBody.readBytes()
        val json: JsonObject by lazy { Json.parseToJsonElement(body.decodeToString()).jsonObject }
        fun str(key: String) = json[key]?.jsonPrimitive?.content ?: ""
        fun num(key: String) = json[key]!!.jsonPrimitive.double
        fun query(key: String) = ex.requestURI.rawQuery.orEmpty().split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == key }?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        fun q(key: String) = query(key)!!.toDouble()
    }
    private class Mail(val id: String, val owner: String, var folder: String, var fields: JsonObject, var read: Boolean)
    private class Circle(val id: String, val name: String, var code: String) {
        val members = linkedSetOf<String>()
        val pings = linkedMapOf<String, JsonObject>()
        val places = linkedMapOf<String, JsonObject>()
    }
    private class Obj(val id: String, val owner: String, val name: String, val mime: String, val kind: String, val bytes: ByteArray) {
        var trashed = false
    }

    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url get() = "http://localhost:${http.address.port}"
    private val data = Json.parseToJsonElement(javaClass.getResource("/keep.json")!!.readText()).jsonObject
    private val routes = mutableListOf<Triple<String, Regex, Call.() -> Any?>>()
    private var lastId = 0
    private fun newId() = (++lastId).toString()
    private fun code() = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    private val passwords = mutableMapOf<String, String>()
    private val totp = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    private val objects = linkedMapOf<String, Obj>()
    private val records = mutableMapOf<String, LinkedHashMap<String, JsonObject>>()
    private val mail = linkedMapOf<String, Mail>()
    private val circles = linkedMapOf<String, Circle>()
    private val chatKeys = mutableMapOf<String, JsonObject>()
    private val chat = mutableListOf<JsonObject>()
    private val acked = mutableSetOf<String>()
    private val pins = mutableMapOf<String, String>()
    private val subscriptions = mutableMapOf<String, JsonArray>()
    private val history = mutableMapOf<String, LinkedHashMap<String, JsonObject>>()
    private val leases = linkedMapOf<String, JsonObject>()
    private val serverKey = Base64.getEncoder().encodeToString(Random.nextBytes(32))
    private val apps = data["apps"]!!.jsonArray.map { it.jsonObject }
    // Each app's APK: bytes the stand-in makes at start, the same for every run; none where "apk" is false.
    private val apks = apps.filter { it["apk"]?.jsonPrimitive?.boolean != false }
        .associate { a -> a.s("id") to Random(a.s("id").hashCode()).nextBytes(4096 + 1000 * a.s("id").length) }
    private val places = data["places"]!!.jsonArray.map { it.jsonObject }

    init {
        data["users"]!!.jsonArray.map { it.jsonObject }.forEach { u ->
            passwords[u.s("username")] = u.s("password")
            u["totp"]?.let { totp[u.s("username")] = it.jsonPrimitive.content }
        }
        accounts(); files(); records(); mail(); life(); maps(); chat(); video(); store()
        http.createContext("/") { ex -> synchronized(this) { serve(ex) } }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun route(method: String, path: String, handler: Call.() -> Any?) {
        routes += Triple(method, Regex(path.replace("{}", "([^/]+)")), handler)
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            val (_, regex, handler) = routes.firstOrNull { it.first == ex.requestMethod && it.second.matches(path) } ?: throw Fail(404)
            val open = path.startsWith("/v1/register") || path.startsWith("/v1/login") || path.startsWith("/releases/")
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = token?.let { tokens[it] } ?: if (open) "" else throw Fail(401)
            val args = regex.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            when (val r = Call(ex, user, args).handler()) {
                is Reply -> r
                else -> Reply(toJson(r ?: mapOf("ok" to true)).toString().toByteArray(), "application/json")
            }
        } catch (e: Exception) {
            // A Fail carries its status; anything else was a request the stand-in could not read.
            ex.sendResponseHeaders((e as? Fail)?.code ?: 400, -1)
            ex.close()
            return
        }
        ex.responseHeaders["Content-Type"] = reply.type
        ex.sendResponseHeaders(200, reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun accounts() {
        route("POST", "/v1/register") {
            val name = str("username")
            if (name.isBlank() || str("password").isBlank()) throw Fail(400)
            if (name in passwords) throw Fail(409)
            passwords[name] = str("password")
            signIn(name)
        }
        route("POST", "/v1/login") {
            val name = str("username")
            if (passwords[name] != str("password") || (name in totp && totp[name] != str("totp"))) throw Fail(403)
            signIn(name)
        }
        route("GET", "/v1/me") { mapOf("username" to user, "address" to address(user)) }
    }

    private fun signIn(name: String): Any {
        val token = UUID.randomUUID().toString()
        tokens[token] = name
        return mapOf("token" to token, "user" to mapOf("username" to name))
    }

    private fun files() {
        fun Call.obj() = objects[args[0]]?.takeIf { it.owner == user } ?: throw Fail(404)
        route("GET", "/v1/objects") {
            val kind = query("kind")
            mapOf("objects" to objects.values.filter { it.owner == user && !it.trashed && (kind == null || it.kind == kind) }.map { info(it) })
        }
        route("POST", "/v1/objects") {
            val name = URLDecoder.decode(ex.requestHeaders.getFirst("X-Keep-Name") ?: "", "UTF-8")
            val mime = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
            val o = Obj(newId(), user, name, mime, ex.requestHeaders.getFirst("X-Keep-Kind") ?: "", body)
            objects[o.id] = o
            info(o)
        }
        route("GET", "/v1/objects/{}/content") { obj().let { Reply(it.bytes, it.mime) } }
        // A thumbnail: the image scaled to fit 128 px; other files have none.
        route("GET", "/v1/objects/{}/thumb") {
            val image = ImageIO.read(ByteArrayInputStream(obj().bytes)) ?: throw Fail(404)
            val scale = minOf(1.0, 128.0 / maxOf(image.width, image.height))
            val thumb = BufferedImage(maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()), BufferedImage.TYPE_INT_ARGB)
            thumb.createGraphics().apply { drawImage(image, 0, 0, thumb.width, thumb.height, null); dispose() }
            Reply(ByteArrayOutputStream().also { ImageIO.write(thumb, "png", it) }.toByteArray(), "image/png")
        }
        route("POST", "/v1/objects/{}/trash") { obj().trashed = true; null }
        route("DELETE", "/v1/objects/{}") { objects.remove(obj().id); null }
    }

    private fun info(o: Obj) = mapOf("id" to o.id, "name" to o.name, "mime" to o.mime, "kind" to o.kind, "size" to o.bytes.size)

    // Notes, map favourites and vault entries: records of a payload, per user.
    private fun records() {
        for (key in listOf("notes", "mapfavs", "vault")) {
            fun Call.mine() = records.getOrPut("$key/$user") { linkedMapOf() }
            fun Call.put(id: String): JsonObject {
                val record = toJson(mapOf("id" to id, "payload" to json["payload"])) as JsonObject
                mine()[id] = record
                return record
            }
            route("GET", "/v1/$key") { mapOf(key to mine().values.toList()) }
            route("POST", "/v1/$key") { put(newId()) }
            route("GET", "/v1/$key/{}") { mine()[args[0]] ?: throw Fail(404) }
            route("PUT", "/v1/$key/{}") { if (args[0] !in mine()) throw Fail(404); put(args[0]) }
            route("DELETE", "/v1/$key/{}") { mine().remove(args[0]) ?: throw Fail(404); null }
        }
    }

    private fun address(user: String) = "$user@keep.localhost"

    private fun mail() {
        fun Call.message() = mail[args[0]]?.takeIf { it.owner == user } ?: throw Fail(404)
        fun summary(m: Mail) = JsonObject(m.fields - "body" + mapOf("id" to toJson(m.id), "folder" to toJson(m.folder), "read" to toJson(m.read)))
        route("GET", "/v1/mail/address") { mapOf("address" to address(user)) }
        route("GET", "/v1/mail") {
            val folder = query("folder") ?: "inbox"
            val list = mail.values.filter { it.owner == user && it.folder == folder }
            mapOf("folder" to folder, "unread" to list.count { !it.read }, "messages" to list.map { summary(it) })
        }
        // A mail is delivered to each addressed user of the stand-in; the sender keeps a copy in sent.
        route("POST", "/v1/mail") {
            val to = json["to"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            if (to.isEmpty()) throw Fail(400)
            val fields = mailFields(this)
            passwords.keys.filter { address(it) in to }.forEach { keep(it, "inbox", fields, false) }
            json["draft_id"]?.let { mail.remove(draft(it.jsonPrimitive.content).id) }
            mapOf("id" to keep(user, "sent", fields, true).id)
        }
        route("POST", "/v1/mail/draft") {
            val fields = mailFields(this)
            val draft = json["id"]?.let { draft(it.jsonPrimitive.content).apply { this.fields = fields } } ?: keep(user, "drafts", fields, true)
            mapOf("id" to draft.id)
        }
        route("GET", "/v1/mail/{}") { message().let { JsonObject(summary(it) + ("body" to it.fields["body"]!!)) } }
        route("POST", "/v1/mail/{}/read") { message().read = true; null }
        route("POST", "/v1/mail/{}/unread") { message().read = false; null }
        route("POST", "/v1/mail/{}/move") { message().folder = str("folder").ifBlank { throw Fail(400) }; null }
        route("DELETE", "/v1/mail/{}") { mail.remove(message().id); null }
    }

    private fun keep(owner: String, folder: String, fields: JsonObject, read: Boolean) = Mail(newId(), owner, folder, fields, read).also { mail[it.id] = it }

    private fun Call.draft(id: String) = mail[id]?.takeIf { it.owner == user && it.folder == "drafts" } ?: throw Fail(404)

    private fun mailFields(c: Call) = toJson(mapOf("from" to address(c.user), "to" to c.json["to"], "subject" to c.str("subject"), "body" to c.str("body"),
        "attachments" to (c.json["attachments"] ?: JsonArray(emptyList())), "date" to System.currentTimeMillis())) as JsonObject

    private fun life() {
        fun Call.circle(id: String = args[0]) = circles[id]?.takeIf { user in it.members } ?: throw Fail(404)
        fun info(c: Circle) = mapOf("id" to c.id, "name" to c.name, "members" to c.members.toList(), "places" to c.places.values.toList())
        route("GET", "/v1/life/circles") { mapOf("circles" to circles.values.filter { user in it.members }.map { info(it) }) }
        route("POST", "/v1/life/circles") {
            val c = Circle(newId(), str("name").ifBlank { throw Fail(400) }, code())
            c.members += user
            circles[c.id] = c
            info(c)
        }
        route("POST", "/v1/life/join") {
            val c = circles.values.firstOrNull { it.code == str("code").uppercase() } ?: throw Fail(404)
            c.members += user
            info(c)
        }
        route("GET", "/v1/life/circles/{}") { info(circle()) }
        route("DELETE", "/v1/life/circles/{}") {
            val c = circle()
            c.members -= user
            c.pings -= user
            if (c.members.isEmpty()) circles.remove(c.id)
            null
        }
        route("POST", "/v1/life/ping") {
            circle(str("circle_id")).pings[user] = JsonObject(json + mapOf("user" to toJson(user), "ts" to toJson(System.currentTimeMillis())))
            null
        }
        route("GET", "/v1/life/circles/{}/pings") { mapOf("pings" to circle().pings.values.toList()) }
        route("GET", "/v1/life/circles/{}/invite") { mapOf("code" to circle().code) }
        // A new invite code; the old one no longer joins.
        route("POST", "/v1/life/circles/{}/invite") { mapOf("code" to circle().apply { code = code() }.code) }
        route("POST", "/v1/life/circles/{}/places") {
            val place = toJson(mapOf("id" to newId(), "name" to str("name"), "lat" to num("lat"), "lon" to num("lon"), "radius_m" to num("radius_m"))) as JsonObject
            circle().places[place.s("id")] = place
            place
        }
        route("DELETE", "/v1/life/circles/{}/places/{}") { circle().places.remove(args[1]) ?: throw Fail(404); null }
    }

    private fun maps() {
        fun at(p: JsonObject, key: String) = p[key]!!.jsonPrimitive.double
        // One plain tile for every z/x/y: the stand-in has no map data.
        val tile = ByteArrayOutputStream().also { out ->
            val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = java.awt.Color(0xE8, 0xE4, 0xD8); fillRect(0, 0, 256, 256); dispose() }
            ImageIO.write(image, "png", out)
        }.toByteArray()
        route("GET", "/v1/tiles/{}/{}/{}") { Reply(tile, "image/png") }
        route("GET", "/v1/maps/layers") { mapOf("layers" to listOf(mapOf("id" to "plain", "name" to "Plain", "tiles" to "/v1/tiles/{z}/{x}/{y}"))) }
        route("GET", "/v1/maps/pois") {
            mapOf("pois" to places.filter { at(it, "lat") in q("south")..q("north") && at(it, "lon") in q("west")..q("east") })
        }
        route("GET", "/v1/maps/search") { mapOf("results" to places.filter { it.s("name").contains(query("q")!!, ignoreCase = true) }) }
        route("GET", "/v1/maps/reverse") {
            val near = places.minBy { distance(q("lat"), q("lon"), at(it, "lat"), at(it, "lon")) }
            JsonObject(near + ("distance_m" to toJson(distance(q("lat"), q("lon"), at(near, "lat"), at(near, "lon")))))
        }
        // A straight line between the two points, with its haversine length.
        route("GET", "/v1/maps/route") {
            val from = listOf(q("from_lat"), q("from_lon"))
            val to = listOf(q("to_lat"), q("to_lon"))
            mapOf("profile" to query("profile"), "distance_m" to distance(from[0], from[1], to[0], to[1]), "points" to listOf(from, to))
        }
    }

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(h))
    }

    // Messages wait for their recipient until acked.
    private fun chat() {
        route("PUT", "/v1/chat/keys") { chatKeys[user] = json; null }
        route("GET", "/v1/chat/keys/{}") { chatKeys[args[0]] ?: throw Fail(404) }
        route("POST", "/v1/chat/send") {
            if (str("to") !in passwords) throw Fail(404)
            val m = toJson(mapOf("id" to UUID.randomUUID().toString(), "seq" to chat.size + 1, "from" to user, "to" to str("to"),
                "type" to str("type"), "body" to str("body"), "ts" to System.currentTimeMillis())) as JsonObject
            chat += m
            mapOf("id" to m.s("id"), "seq" to chat.size)
        }
        route("GET", "/v1/chat/inbox") {
            val after = query("after")?.toLong() ?: 0
            mapOf("messages" to chat.filter { it.s("to") == user && it.s("seq").toLong() > after && it.s("id") !in acked })
        }
        route("POST", "/v1/chat/ack") {
            val ids = json["ids"]!!.jsonArray.map { it.jsonPrimitive.content }
            acked += chat.filter { it.s("to") == user && it.s("id") in ids }.map { it.s("id") }
            null
        }
        route("GET", "/v1/chat/conversations") {
            val mine = chat.filter { it.s("from") == user || it.s("to") == user }
            mapOf("conversations" to mine.groupBy { if (it.s("from") == user) it.s("to") else it.s("from") }
                .map { (peer, list) -> mapOf("peer" to peer, "count" to list.size, "last_ts" to list.last()["ts"]) })
        }
        route("GET", "/v1/chat/people") {
            mapOf("people" to passwords.keys.filter { it.contains(query("q").orEmpty(), ignoreCase = true) }.sorted().map { mapOf("username" to it) })
        }
    }

    private fun video() {
        route("GET", "/v1/freetube/pin") { mapOf("pin" to pins.getOrPut(user) { (100000..999999).random().toString() }) }
        route("GET", "/v1/freetube/subscriptions") { mapOf("subscriptions" to (subscriptions[user] ?: JsonArray(emptyList()))) }
        // Takes a list, or an object that holds one under "subscriptions".
        route("PUT", "/v1/freetube/subscriptions") {
            val sent = Json.parseToJsonElement(body.decodeToString())
            subscriptions[user] = (sent as? JsonArray) ?: sent.jsonObject["subscriptions"]?.jsonArray ?: throw Fail(400)
            null
        }
        route("GET", "/v1/freetube/history") { mapOf("history" to history[user]?.values?.toList().orEmpty()) }
        route("POST", "/v1/freetube/history") { history.getOrPut(user) { linkedMapOf() }[str("video_id")] = json; null }
        // The same key keeps its lease; a new key gets the next address.
        route("POST", "/v1/enroll") {
            val key = str("wg_public_key").ifBlank { throw Fail(400) }
            leases.getOrPut(key) {
                toJson(mapOf("address" to "fd00:6b65:6570::${leases.size + 2}/128", "server_public_key" to serverKey,
                    "endpoint" to ex.requestHeaders.getFirst("Host"))) as JsonObject
            }
        }
    }

    // The catalog under both names that the code reads (Screen's and StoreUpdateBanner's).
    private fun store() {
        route("GET", "/v1/store/apps") {
            val host = "http://" + ex.requestHeaders.getFirst("Host")
            mapOf("apps" to apps.map { a ->
                // A GitHub asset's address: the stand-in serves that APK itself, under /releases/.
                val asset = a["asset"]?.jsonObject?.let { mapOf("asset" to JsonObject(it + ("browser_download_url" to toJson(host + it.s("browser_download_url"))))) }
                JsonObject(a + asset.orEmpty() + mapOf("size" to toJson(apks[a.s("id")]?.size ?: 0), "applicationId" to a["pkg"]!!,
                    "versionCode" to a["code"]!!, "versionName" to a["version"]!!))
            })
        }
        route("GET", "/v1/store/apps/{}/apk") { Reply(apks[args[0]] ?: throw Fail(404), "application/vnd.android.package-archive") }
        route("GET", "/releases/{}") {
            val app = apps.firstOrNull { it["asset"]?.jsonObject?.s("name") == args[0] } ?: throw Fail(404)
            Reply(apks[app.s("id")]!!, "application/octet-stream")
        }
    }

    /** The bytes of [id]'s APK, as the stand-in serves them. */
    fun apk(id: String) = apks[id]

    private fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content

    private fun toJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(v.map { toJson(it) })
        else -> error("no JSON for $v")
    }
}

fun main(args: Array<String>) {
    val server = KeepServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Keep stand-in server on ${server.url}")
}
