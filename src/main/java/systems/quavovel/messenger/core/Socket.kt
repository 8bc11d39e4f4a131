package systems.quavovel.messenger.core

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Держит WebSocket с авто‑переподключением и отдаёт события в главный поток. */
class Socket(
    private val onEvent: (JSONObject) -> Unit,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private val wanted = AtomicBoolean(false)
    private var attempt = 0
    private var retry: Runnable? = null

    val connected: Boolean get() = ws != null

    /**
     * Marks the socket as wanted, so failures keep reconnecting until stop().
     */
    fun start() {
        wanted.set(true)
        connect()
    }

    fun stop() {
        wanted.set(false)
        // Cancels a pending retry; otherwise it could reopen the socket after stop.
        retry?.let(handler::removeCallbacks)
        ws?.close(1000, "Выход")
        ws = null
    }

    /** Сразу переподключиться, не дожидаясь бэкоффа. */
    fun kick() {
        // No-op when stopped or already connected. Resets the backoff so the next failure waits 2
        // s again.
        if (!wanted.get() || ws != null) return
        retry?.let(handler::removeCallbacks)
        attempt = 0
        connect()
    }

    fun send(obj: JSONObject): Boolean = ws?.send(obj.toString()) ?: false

    /** {"t": type, ...build} */
    fun send(type: String, build: JSONObject.() -> Unit = {}): Boolean =
        send(JSONObject().put("t", type).apply(build))

    private fun connect() {
        // Without a token nothing connects and no retry is scheduled.
        val token = Prefs.token ?: return
        if (!wanted.get() || ws != null) return
        // Turns the https base into wss.
        val url = "${Api.SERVER.replaceFirst("http", "ws")}/ws?token=$token"
        val request = Request.Builder().url(url).build()
        ws = Api.http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                attempt = 0
                onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val event = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    // Frames that are not a JSON object are dropped silently.
                    return
                }
                // Listener callbacks come on a background thread; events are delivered on the main
                // thread.
                handler.post { onEvent(event) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.d(TAG, "связь потеряна: ${t.message}")
                // 401: не переподключаемся, а выходим (и служба останавливается, как при выходе из профиля).
                if (response?.code == 401) {
                    handler.post { Store.signedOut(); MessengerService.stop(Store.app) }
                    return
                }
                handler.post { dropAndRetry(webSocket) }
            }

            // The server's close (a logout elsewhere, the account deleted) is answered, so onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { handler.post { dropAndRetry(webSocket) } }
        })
    }

    /** On the main thread, as connect(): a failure can come before connect() has stored ws, and
     *  clearing it first would leave the failed socket in ws, which no retry or kick replaces. */
    private fun dropAndRetry(webSocket: WebSocket) {
        // A late report from a socket that stop() let go leaves the one start() opened since.
        if (ws !== webSocket) return
        // Clearing ws makes connected false and lets connect() open a new socket.
        ws = null
        // A stopped socket reports nothing: Store has let it go, and a late report would mark the
        // next session offline or put the stopped service's notification back.
        if (!wanted.get()) return
        onDisconnected()
        // Backoff per attempt: 1 → 2 s, 2 → 4 s, 3 → 8 s, 4 → 16 s, then 32 s capped to 30 s.
        val delay = min(30_000L, 1_000L shl min(++attempt, 5))
        // Rechecked when it fires: stop() or kick() may have run meanwhile.
        retry = Runnable { if (wanted.get() && ws == null) connect() }
        handler.postDelayed(retry!!, delay)
    }

    private companion object {
        const val TAG = "Мессенджер/связь"
    }
}
