// The README's example of KeepApi, the shared client of the Keep server: against the server given
// as its argument, or else against the stand-in server (stubs/) started here.
package keep.example

import app.foss.shared.KeepApi
import keep.stub.KeepServer

fun main(args: Array<String>) {
    // Without an argument a KeepServer is started here, so standIn is non-null exactly when args
    // is empty and the !! below holds.
    val standIn = if (args.isEmpty()) KeepServer().start() else null
    val base = args.firstOrNull() ?: standIn!!.url
    val session = KeepApi.authenticate(base, "reader", "reader-pw", totp = null, clientClass = "notes", caPem = "", register = true)
    val api = KeepApi(session)
    println("signed in: ${api.me()}")
    api.saveNote("Groceries\nbread, apples")
    println("notes: ${api.notes()}")
    api.mailSend(listOf(api.mailAddress()), "Hello", "A note to myself")
    println("inbox: ${api.mailList()}")
    // Stops only the server started above; a server given as the argument is left running.
    standIn?.stop()
}
