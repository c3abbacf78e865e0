/*
 * Exercises KeepApi against real servers. Most tests sign up fresh accounts on the KeepServer that
 * the StandIn rule starts, then check that what one call stores the next returns, also across two
 * accounts. The error-path tests use MockWebServer queues with fixed codes instead, so they can
 * check the request lines sent and how reads and writes react to failures. The last test builds
 * its own CA and checks that a session's caPem, as PEM or as bare Base64 DER, makes certificates
 * signed by that CA trusted.
 */
package app.foss.shared

import app.foss.store.StandIn
import java.io.File
import java.util.Base64
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each group of KeepApi's calls against the stand-in server: what goes in comes back. */
@RunWith(RobolectricTestRunner::class)
class KeepApiTest {
    /**
     * A new server per test, so accounts and data never carry over between tests.
     */
    @get:Rule val standIn = StandIn()

    /**
     * Registers (register = true) and signs in with the name followed by -pw as the password,
     * giving a KeepApi for that account.
     */
    private fun user(name: String) = KeepApi(KeepApi.authenticate(standIn.server.url, name, "$name-pw", null, "notes", "", true))
    private fun ids(list: List<JsonObject>) = list.map { it.id }
    private val JsonObject.id get() = this["id"]!!.jsonPrimitive.content
    /**
     * A raw GET carrying the given Authorization value, used to check the URLs that KeepApi
     * builds.
     */
    private fun get(url: String, bearer: String) = OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", bearer).build()).execute()

    @Test fun account() {
        val dora = user("dora")
        assertEquals("dora", dora.me()["username"]!!.jsonPrimitive.content)
    }

    @Test fun files() {
        val api = user("dora")
        var progress = 0L
        // The progress callback's last sent count must equal the 5 uploaded bytes, and the
        // non-ASCII name must come back unchanged.
        val doc = api.upload("Plan für März.txt", "text/plain", "doc", "hello".toByteArray()) { sent, _ -> progress = sent }
        // An empty MIME type is accepted, and this second upload is listed after the first.
        val photo = api.upload("p.bin", "", "photo", ByteArray(10))
        assertEquals(5L, progress)
        assertEquals("Plan für März.txt", api.objects("doc").single()["name"]!!.jsonPrimitive.content)
        // objects() with no kind lists both objects in upload order, while objects("doc") above
        // filtered down to one.
        assertEquals(listOf(doc.id, photo.id), ids(api.objects()))
        assertArrayEquals("hello".toByteArray(), api.downloadContent(doc.id))
        val file = File.createTempFile("content", ".txt").apply { api.downloadContentTo(doc.id, this) }
        assertEquals("hello", file.readText())
        get(api.contentUrl(doc.id), api.bearer()).use { assertEquals("hello", it.body!!.string()) }
        get(api.thumbUrl(doc.id), api.bearer()).use { assertEquals(404, it.code) }  // no image, no thumbnail
        assertTrue(get(api.tileUrl(1, 0, 0), api.bearer()).use { it.isSuccessful })
        // Trashing the document and removing the photo both take them out of the listing.
        api.trashObject(doc.id)
        api.removeObject(photo.id)
        assertEquals(emptyList<String>(), ids(api.objects()))
        // Deleting the trashed document outright makes its content URL answer 404.
        api.deleteObject(doc.id)
        assertEquals(404, get(api.contentUrl(doc.id), api.bearer()).use { it.code })
    }

    @Test fun notesVaultAndMapFavourites() {
        val api = user("dora")
        // The note's first line becomes its title in the payload.
        api.saveNote("Shopping\nmilk")
        val first = api.notes().single()
        assertEquals("Shopping", first["payload"]!!.jsonObject["title"]!!.jsonPrimitive.content)
        // notePut with a null id creates a note; given an id, it replaces that note's text.
        val second = api.notePut(null, "Todo", "call")
        api.notePut(second.id, "Todo", "call back")
        assertEquals("call back", api.noteGet(second.id)!!["payload"]!!.jsonObject["text"]!!.jsonPrimitive.content)
        api.noteDelete(first.id)
        assertEquals(listOf(second.id), ids(api.notes()))
        // A deleted note reads back as null, not as an error.
        assertNull(api.noteGet(first.id))

        val login = api.vaultSave("Bank", "https://bank.example", "dora", "s3cret")
        // Passing the entry's id updates it in place, so the list still holds one entry, now with
        // the new password.
        api.vaultSave("Bank", "https://bank.example", "dora", "n3w", login.id)
        assertEquals("n3w", api.vaultList().single()["payload"]!!.jsonObject["password"]!!.jsonPrimitive.content)
        api.vaultDelete(login.id)
        assertEquals(0, api.vaultList().size)

        val fav = api.mapFavoriteSave("Home", 52.0, 4.0)
        // Map favourites follow the same pattern: the id turns the save into an update.
        api.mapFavoriteSave("Home", 52.5, 4.5, id = fav.id)
        assertEquals(52.5, api.mapFavorites().single()["payload"]!!.jsonObject["lat"]!!.jsonPrimitive.double, 0.0)
        api.mapFavoriteDelete(fav.id)
        assertEquals(0, api.mapFavorites().size)
    }

    @Test fun mail() {
        val dora = user("dora")
        val eli = user("eli")
        // The draft's id is read from the returned object and reused to overwrite the draft.
        val draft = dora.mailDraft(listOf(eli.mailAddress()), "Hi", "first")["id"]!!.jsonPrimitive.content
        dora.mailDraft(listOf(eli.mailAddress(), dora.mailAddress()), "Hi", "draft body", id = draft)
        val saved = dora.mailGet(draft)!!
        assertEquals(2, saved["to"]!!.jsonArray.size)
        // Sending with draftId consumes the draft: drafts becomes empty and sent holds one
        // message.
        dora.mailSend(listOf(eli.mailAddress(), dora.mailAddress()), "Hi", "draft body", draftId = draft)
        assertEquals(0, dora.mailList("drafts").size)
        assertEquals(1, dora.mailList("sent").size)
        val got = eli.mailList().single()
        assertEquals(dora.mailAddress(), got["from"]!!.jsonPrimitive.content)
        assertEquals("draft body", eli.mailGet(got.id)!!["body"]!!.jsonPrimitive.content)
        // After reading, the recipient's unread count is 0; marking the message unread again
        // survives the move to archive.
        eli.mailRead(got.id)
        assertEquals(0, eli.mailIndex()["unread"]!!.jsonPrimitive.content.toInt())
        eli.mailUnread(got.id)
        eli.mailMove(got.id, "archive")
        assertEquals(false, eli.mailList("archive").single()["read"]!!.jsonPrimitive.content.toBoolean())
        // Purging removes the message entirely, so mailGet returns null.
        eli.mailPurge(got.id)
        assertNull(eli.mailGet(got.id))
        assertEquals(1, dora.mailList().size)  // the copy she sent herself
    }

    @Test fun lifeCircles() {
        val dora = user("dora")
        val eli = user("eli")
        val circle = dora.createCircle("Family").id
        // The owner's invite code lets the second account join, making two members.
        val code = dora.lifeInviteCode(circle)!!["code"]!!.jsonPrimitive.content
        eli.joinCircle(code)
        assertEquals(2, dora.circle(circle)["members"]!!.jsonArray.size)
        // The joined member's ping, label included, is visible to the owner.
        eli.ping(circle, 52.1, 4.3, 5f, 80, false, label = "school")
        assertEquals("school", dora.lifePings(circle).single()["label"]!!.jsonPrimitive.content)
        // lifeInvite issues a new code, different from the first one.
        val next = dora.lifeInvite(circle)!!["code"]!!.jsonPrimitive.content
        assertNotEquals(code, next)
        val place = dora.addLifePlace(circle, "Home", 52.0, 4.0)
        assertEquals(1, eli.circle(circle)["places"]!!.jsonArray.size)
        dora.deleteLifePlace(circle, place.id)
        // Leaving empties the member's circle list and drops them from the owner's member list.
        eli.leaveCircle(circle)
        assertEquals(0, eli.circles().size)
        assertEquals(1, dora.circle(circle)["members"]!!.jsonArray.size)
    }

    @Test fun maps() {
        val api = user("dora")
        assertTrue(api.mapsLayers().isNotEmpty())
        // These answers come from the data the KeepServer serves: one search hit, two POIs in the
        // box, and one named place for the reverse lookup.
        assertEquals(listOf("City Library"), api.mapsSearch("library").map { it["name"]!!.jsonPrimitive.content })
        assertEquals(2, api.mapsPois(52.37, 4.89, 52.38, 4.91).size)
        assertEquals("Harbour Park", api.mapsReverse(52.3841, 4.9161)!!["name"]!!.jsonPrimitive.content)
        // The two points differ by one degree of latitude at the same longitude; the distance is
        // checked to within 1 m.
        val route = api.mapsRoute(52.0, 4.0, 53.0, 4.0, "walking")!!
        assertEquals(111_195.0, route["distance_m"]!!.jsonPrimitive.double, 1.0)
    }

    @Test fun chat() {
        val dora = user("dora")
        val eli = user("eli")
        // Keys are published as arbitrary JSON and fetched by another account by username.
        eli.chatPutKeys(buildJsonObject { put("identity", "eli-key") })
        assertEquals("eli-key", dora.chatKeys("eli")!!["identity"]!!.jsonPrimitive.content)
        dora.chatSend("eli", "text", "hello")
        val inbox = eli.chatInbox()
        assertEquals("hello", inbox.single()["body"]!!.jsonPrimitive.content)
        // Acknowledging the inbox message ids empties the inbox, but the conversation with the
        // sender stays.
        eli.chatAck(ids(inbox))
        assertEquals(0, eli.chatInbox().size)
        assertEquals("dora", eli.chatConversations().single()["peer"]!!.jsonPrimitive.content)
        // chatPeople finds the account from part of its username.
        assertEquals(listOf("eli"), dora.chatPeople("el").map { it["username"]!!.jsonPrimitive.content })
    }

    @Test fun videoAndVpn() {
        val api = user("dora")
        // The pin is the same across calls.
        assertEquals(api.freetubePin(), api.freetubePin())
        // Subscriptions are sent as raw JSON bytes and read back as a list of entries.
        api.putFreetubeSubscriptions("""{"subscriptions": [{"id": "UC1", "name": "Talks"}]}""".toByteArray())
        assertEquals("Talks", api.freetubeSubscriptions().single()["name"]!!.jsonPrimitive.content)
        api.postFreetubeHistory("v1", "Talk", "Talks", 10)
        // A second history post for the same video replaces the first, leaving one entry at the
        // later position.
        api.postFreetubeHistory("v1", "Talk", "Talks", 95)
        assertEquals(95, api.freetubeHistory().single()["position_s"]!!.jsonPrimitive.content.toInt())
        val lease = api.enroll("key-a")
        // Enrolling the same key twice returns the same lease, while another key gets a different
        // address.
        assertEquals(lease, api.enroll("key-a"))
        assertNotEquals(lease["address"], api.enroll("key-b")["address"])
    }

    @Test fun storeCatalogAndApk() {
        val api = user("dora")
        assertEquals("app.keep.mail", api.storeApps().first()["pkg"]!!.jsonPrimitive.content)
        // The downloaded bytes must equal what the server serves for that app.
        assertArrayEquals(standIn.server.apk("mail"), api.downloadApk("mail"))
    }

    // The error paths, against a server that answers what each test needs.
    private fun answering(vararg codes: Int, body: String = "{}") =
        MockWebServer().apply { codes.forEach { enqueue(MockResponse().setResponseCode(it).setBody(body)) }; start() }
    /**
     * MockWebServer answers from its queue whatever the token is, so "t" serves every call here.
     */
    private fun api(server: MockWebServer, caPem: String = "") = KeepApi(Session("t", server.url("/").toString(), caPem, "dora"))

    @Test fun failingAnswers() {
        // One 500 for each of the six calls below: list reads fall back to an empty list, noteGet
        // falls back to null, and writes throw IllegalStateException.
        val api = api(answering(500, 500, 500, 500, 500, 500))
        assertEquals(emptyList<JsonObject>(), api.notes())
        assertEquals(emptyList<JsonObject>(), api.storeApps())
        assertNull(api.noteGet("1"))
        assertThrows(IllegalStateException::class.java) { api.vaultSave("Bank", "", "dora", "pw") }
        assertThrows(IllegalStateException::class.java) { api.upload("a.txt", "text/plain", "doc", ByteArray(1)) }
        assertThrows(IllegalStateException::class.java) { api.downloadApkTo("mail", File.createTempFile("apk", ".apk")) }
    }

    @Test fun removeObjectFallsBackToDelete() {
        // The queue holds 404 for the trash request, then 200 for the DELETE that follows it.
        val server = answering(404, 200)
        api(server).removeObject("7")
        // takeRequest returns requests in the order they were sent, which pins trash first and
        // delete second.
        assertEquals("POST /v1/objects/7/trash HTTP/1.1", server.takeRequest().requestLine)
        assertEquals("DELETE /v1/objects/7 HTTP/1.1", server.takeRequest().requestLine)
    }

    @Test fun downloadApkToRefusesAShortBody() {
        // A 200 answer with a 999-byte body is still refused, with the message apk empty.
        val e = assertThrows(IllegalStateException::class.java) { api(answering(200, body = "x".repeat(999))).downloadApkTo("mail", File.createTempFile("apk", ".apk")) }
        assertEquals("apk empty", e.message)
    }

    @Test fun trustsACustomCaAsPemOrBareBase64Der() {
        // certificateAuthority(0) makes a CA that may sign only leaf certificates.
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        // A server whose certificate the CA signed for [host], answering [answers] times.
        fun serving(host: String, answers: Int) = MockWebServer().apply {
            val cert = HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName(host).build()
            // Serves HTTPS with a leaf certificate signed by the CA; the false turns off
            // tunnel-proxy mode.
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().sslSocketFactory(), false)
            repeat(answers) { enqueue(MockResponse().setBody("""{"username": "dora"}""")) }
            start()
        }
        // The server gets two answers: the handshake without the CA fails before any request
        // reaches the queue, leaving one answer for each CA form in the loop.
        val server = serving("localhost", 2)
        assertThrows(SSLHandshakeException::class.java) { api(server).me() }
        // The same CA is given first as a PEM block, then as bare Base64 of its DER bytes.
        for (caPem in listOf(ca.certificatePem(), Base64.getEncoder().encodeToString(ca.certificate.encoded))) {
            assertEquals("dora", api(server, caPem).me()["username"]!!.jsonPrimitive.content)
        }
        // The same CA's certificate for another host is refused.
        assertThrows(SSLPeerUnverifiedException::class.java) { api(serving("keep.example", 1), ca.certificatePem()).me() }
    }
}
