/*
 * Plays a second user beside the app. The constructor registers the user, call sends authenticated
 * REST requests, and connect opens a socket whose every event is queued for next. The token from
 * registration feeds both the Authorization header and the socket URL. send needs connect to have
 * run first. Events of types nobody asks for are dropped as next passes over them.
 */
package systems.quavovel.messenger

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Another user of the stub server, as the test's own client: its REST calls and its socket. */
class Peer(private val base: String, val login: String, first: String = "Пётр", last: String = "Иванов") {
    private val http = OkHttpClient()
    /**
     * This stays null during the register call in init, so that request goes out without an
     * Authorization header.
     */
    private var auth: String? = null
    private var ws: WebSocket? = null
    /**
     * Filled on OkHttp's socket thread and drained by next on the test thread.
     */
    val events = LinkedBlockingQueue<JSONObject>()
    /**
     * Assigned once, from the user object in the register response.
     */
    val id: Long

    init {
        val o = call("POST", "/api/auth/register", JSONObject().put("login", login).put("password", "secret1")
            .put("firstName", first).put("lastName", last))
        auth = o.getString("token")
        id = o.getJSONObject("user").getLong("id")
    }

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url(base + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        auth?.let { request.header("Authorization", "Bearer $it") }
        // The call runs synchronously. A blank response body is read as {}, so bodiless replies
        // still give a JSONObject.
        http.newCall(request.build()).execute().use { return JSONObject(it.body!!.string().ifBlank { "{}" }) }
    }

    fun connect() = apply {
        // replaceFirst turns http into ws, and https into wss. The token goes in the query string.
        ws = http.newWebSocket(Request.Builder().url(base.replaceFirst("http", "ws") + "/ws?token=$auth").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { events.put(JSONObject(text)) }
            })
        // Blocks until the server's ready event, dropping anything queued before it. apply returns
        // the Peer, so connect can be chained after the constructor.
        next("ready")
    }

    /**
     * Each frame is a JSON object whose t field names the event type, with build adding the rest.
     * ws!! throws if connect has not run.
     */
    fun send(type: String, build: JSONObject.() -> Unit = {}) = ws!!.send(JSONObject().put("t", type).apply(build).toString())

    /** The next event of this type (others are passed over); fails after 5 s. */
    fun next(type: String): JSONObject {
        while (true) {
            // The 5 s wait restarts for each event taken, so a stream of other events can make the
            // total wait longer than 5 s.
            val e = events.poll(5, TimeUnit.SECONDS) ?: error("no «$type» for $login")
            if (e.optString("t") == type) return e
        }
    }

    /**
     * 1000 is the normal-closure code. When no socket was opened, this does nothing.
     */
    fun close() { ws?.close(1000, null) }
}
