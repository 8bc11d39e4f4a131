/*
 * Keeps the messenger's client state in one process-wide object as StateFlows and keeps that state
 * in step with the server through one Socket and the Api calls. init must run before anything
 * else: it stores the application context, initialises Prefs and restores the cached signed-in
 * user. Socket events go through handle, which rewrites the flows and passes call, message and
 * connection events to hooks. Api loads run on Dispatchers.IO and write their results back on the
 * main-thread scope. Calls are tracked twice: calls maps chat ids to the call state the server
 * reports, and myCall holds this device's single call and its stage.
 */
package systems.quavovel.messenger.core

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Store {

    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, and
     * signedOut depends on it for the broadcast.
     */
    lateinit var app: Context
        private set
    private const val TAG = "Мессенджер"

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs a
     * launch started on the main thread at once, up to its first suspension.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun init(context: Context) {
        app = context.applicationContext
        Prefs.init(app)
        // runCatching swallows a corrupt cached JSON string, so me stays null until refresh or a
        // user.updated event fills it.
        Prefs.meJson?.let { runCatching { _me.value = User.from(JSONObject(it)) } }
    }

    // — retained state ————————————————————————————————————

    private val _me = MutableStateFlow<User?>(null)
    val me: StateFlow<User?> = _me.asStateFlow()

    private val _tiles = MutableStateFlow<List<Tile>>(emptyList())
    val tiles: StateFlow<List<Tile>> = _tiles.asStateFlow()

    private val _online = MutableStateFlow<Set<Long>>(emptySet())
    val online: StateFlow<Set<Long>> = _online.asStateFlow()

    private val _people = MutableStateFlow<List<User>>(emptyList())
    val people: StateFlow<List<User>> = _people.asStateFlow()

    private val _messages = MutableStateFlow<Map<Long, List<Message>>>(emptyMap())
    val messages: StateFlow<Map<Long, List<Message>>> = _messages.asStateFlow()

    private val _chats = MutableStateFlow<Map<Long, ChatCard>>(emptyMap())
    val chats: StateFlow<Map<Long, ChatCard>> = _chats.asStateFlow()

    private val _calls = MutableStateFlow<Map<Long, CallInfo>>(emptyMap())
    val calls: StateFlow<Map<Long, CallInfo>> = _calls.asStateFlow()

    private val _myCall = MutableStateFlow<MyCall?>(null)
    val myCall: StateFlow<MyCall?> = _myCall.asStateFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /** Short message for the user; null when there is none. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * Depends only on the stored token, not on me or on the socket being connected.
     */
    val signedIn: Boolean get() = Prefs.token != null

    /** Receives call, message and connection events from the store. */
    var hooks: Hooks? = null

    // — socket ————————————————————————————————————————————

    private var socket: Socket? = null

    /**
     * Builds the socket only once and reuses it afterwards; without a token this does nothing.
     */
    fun connect() {
        if (!signedIn) return
        if (socket == null) {
            socket = Socket(
                onEvent = { handle(it) },
                onConnected = {
                    scope.launch {
                        // Set inside scope.launch so the flow and the hook are updated on the main
                        // thread.
                        _connected.value = true
                        hooks?.onConnectionChanged(true)
                        // Messages written while offline go out now; the server's echo replaces
                        // each pending copy (appendMessage).
                        _messages.value.values.flatten().filter { it.pending }
                            .forEach { m -> send("msg") { put("chatId", m.chatId); put("text", m.text) } }
                        // Reloads tiles, people and me after every (re)connect, because events
                        // missed while offline are not replayed here.
                        refresh()
                    }
                },
                onDisconnected = {
                    scope.launch {
                        _connected.value = false
                        hooks?.onConnectionChanged(false)
                    }
                }
            )
        }
        // start is called on every connect, including when the socket already existed.
        socket?.start()
    }

    fun disconnect() {
        // Dropping the socket makes the next connect build a new one; connected is cleared
        // directly, without calling hooks.onConnectionChanged.
        socket?.stop(); socket = null
        _connected.value = false
    }

    fun kickConnection() {
        socket?.kick()
    }

    /**
     * Returns false when there is no socket; otherwise returns whatever Socket.send reports.
     */
    fun send(type: String, build: JSONObject.() -> Unit = {}): Boolean =
        socket?.send(type, build) ?: false

    // — loading ———————————————————————————————————————————

    fun refresh() {
        // Each of the three loads has its own runCatching, so one failing does not stop the next;
        // only a tiles failure reaches report, while people and me fail silently.
        if (!signedIn) return
        scope.launch {
            runCatching {
                // Api.tiles yields the tile list and the online user ids as a pair; online is kept
                // as a set for membership checks.
                val (tiles, online) = withContext(Dispatchers.IO) { Api.tiles() }
                _tiles.value = tiles
                _online.value = online.toSet()
            }.onFailure(::report)

            runCatching {
                _people.value = withContext(Dispatchers.IO) { Api.people() }.first
            }
            runCatching {
                _me.value = withContext(Dispatchers.IO) { Api.me() }
            }
        }
    }

    /**
     * The card and the history are loaded in sequence; if either fails, report runs and the read
     * receipt and markRead are skipped.
     */
    fun loadChat(chatId: Long) {
        scope.launch {
            runCatching {
                val card = withContext(Dispatchers.IO) { Api.chat(chatId) }
                _chats.value = _chats.value + (chatId to card)

                val history = withContext(Dispatchers.IO) { Api.messages(chatId) }
                // Replaces the chat's whole message list with the fetched history.
                _messages.value = _messages.value + (chatId to history)

                // A read receipt goes only for the newest message, and its send result is ignored;
                // markRead below clears the tile even when the history is empty.
                history.lastOrNull()?.let { last ->
                    send("read") { put("chatId", chatId); put("messageId", last.id) }
                }
                markRead(chatId)
            }.onFailure(::report)
        }
    }

    /** Opens a direct chat with the user; returns its card, or null on failure. */
    suspend fun openDirect(userId: Long): ChatCard? =
        runCatching {
            // The returned card is cached under its own chatId so startCall and loadChat can find
            // it.
            withContext(Dispatchers.IO) { Api.openDirect(userId) }.also {
                _chats.value = _chats.value + (it.chatId to it)
            }
        }.onFailure(::report).getOrNull()

    fun sendMessage(chatId: Long, text: String) {
        // Surrounding whitespace is stripped, so "  hi " is sent as "hi" and a blank text sends
        // nothing.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return

        // The negative id and pending flag mark an optimistic local copy. When this user's message
        // with the same text arrives, appendMessage drops the copy. If send fails, the copy stays
        // pending until the socket connects again.
        val local = Message(
            id = -System.currentTimeMillis(), chatId = chatId, senderId = Prefs.meId,
            kind = "text", text = trimmed, createdAt = System.currentTimeMillis(), pending = true
        )
        // Appended before sending so the text shows at once, even while offline.
        appendMessage(local)

        val delivered = send("msg") { put("chatId", chatId); put("text", trimmed) }
        if (!delivered) _notice.value = "Нет связи — сообщение уйдёт, когда интернет вернётся"
    }

    fun markRead(chatId: Long) {
        // Clears only the local unread flag; the server learns of the read through the "read"
        // event sent in loadChat.
        _tiles.value = _tiles.value.map { if (it.chatId == chatId) it.copy(unread = false) else it }
    }

    // — errors ————————————————————————————————————————————

    fun report(e: Throwable) {
        // Uses ApiError's humanMessage when there is one and a generic text otherwise; the
        // throwable is logged either way.
        _notice.value = (e as? ApiError)?.humanMessage ?: "Что-то пошло не так"
        Log.w(TAG, "ошибка", e)
    }

    fun notice(text: String) { _notice.value = text }

    fun clearNotice() { _notice.value = null }

    // — calls —————————————————————————————————————————————

    /** Begin an outgoing call from this device. */
    fun startCall(chatId: Long, video: Boolean) {
        // Needs a cached card for the chat, or nothing happens; otherId is set to this user's own
        // id, and speaker starts on for video calls.
        val card = _chats.value[chatId] ?: return
        val call = MyCall(
            stage = CallStage.CALLING, chatId = chatId, video = video, group = card.group,
            title = card.title, avatar = card.avatar, color = card.color,
            initials = card.initials, otherId = Prefs.meId, startedAt = System.currentTimeMillis(),
            speaker = video
        )
        _myCall.value = call
        hooks?.onCallStarting(call)
        send("call.start") { put("chatId", chatId); put("video", video) }
    }

    /** Join a call already running in the chat. */
    fun joinCall(chatId: Long) {
        // Needs call state from a call.state event; the card is optional, and without it group
        // defaults to true and fallback title, colour 0 and "?" initials are used.
        val info = _calls.value[chatId] ?: return
        val card = _chats.value[chatId]
        val call = MyCall(
            stage = CallStage.ACTIVE, chatId = chatId, video = info.video,
            group = card?.group ?: true, title = card?.title ?: "Звонок",
            avatar = card?.avatar, color = card?.color ?: 0, initials = card?.initials ?: "?",
            otherId = info.startedBy, startedAt = System.currentTimeMillis(),
            speaker = info.video
        )
        _myCall.value = call
        hooks?.onCallStarting(call)
        send("call.accept") { put("chatId", chatId) }
    }

    /** Answer a ringing call. */
    fun acceptCall() {
        // Does nothing with no call or an already active one; startedAt is reset so the call
        // duration counts from the answer.
        val call = _myCall.value ?: return
        if (call.stage == CallStage.ACTIVE) return
        val accepted = call.copy(stage = CallStage.ACTIVE, startedAt = System.currentTimeMillis())
        _myCall.value = accepted
        hooks?.onCallStarting(accepted)
        send("call.accept") { put("chatId", call.chatId) }
    }

    fun declineCall() {
        val call = _myCall.value ?: return
        // The local call ends whether or not the decline reached the server.
        send("call.decline") { put("chatId", call.chatId) }
        finishMyCall(call.chatId)
    }

    fun hangUp() {
        val call = _myCall.value ?: return
        send("call.leave") { put("chatId", call.chatId) }
        finishMyCall(call.chatId)
    }

    fun updateMyCall(transform: (MyCall) -> MyCall) {
        // Does nothing when there is no current call.
        _myCall.value = _myCall.value?.let(transform)
    }

    private fun finishMyCall(chatId: Long) {
        _myCall.value = null
        // An empty reason marks a call ended from this device.
        hooks?.onCallEnded(chatId, "")
    }

    /** Tear down a signed-in session (sign out). */
    fun signedOut() {
        // Disconnecting first stops socket events from filling the state again while it is being
        // cleared.
        disconnect()
        Prefs.clear()
        _me.value = null
        _tiles.value = emptyList(); _messages.value = emptyMap(); _chats.value = emptyMap()
        _calls.value = emptyMap(); _myCall.value = null
        // setPackage limits the broadcast to receivers in this app.
        app.sendBroadcast(Intent("systems.quavovel.messenger.SIGNED_OUT").setPackage(app.packageName))
    }

    // — events from the socket ————————————————————————————

    private fun handle(e: JSONObject) {
        // optString yields "" for a missing type, which matches no branch, so unknown or missing
        // event types are ignored.
        when (e.optString("t")) {
            "ready" -> Log.d(TAG, "соединение установлено")

            "presence" -> {
                // optLong yields 0 when userId is missing.
                val id = e.optLong("userId")
                _online.value =
                    if (e.optBoolean("online")) _online.value + id else _online.value - id
            }

            "presence.list" ->
                _online.value = e.optJSONArray("userIds").toLongList().toSet()

            "chat.updated" -> {
                // getJSONObject throws JSONException when "chat" is absent, so the rest of this
                // branch is skipped.
                val card = ChatCard.from(e.getJSONObject("chat"))
                _chats.value = _chats.value + (card.chatId to card)
                refresh()
            }

            "chat.removed" -> {
                val id = e.optLong("chatId")
                _chats.value = _chats.value - id
                _messages.value = _messages.value - id
                refresh()
            }

            "msg" -> {
                // Throws JSONException if "message" is missing, before anything is stored.
                val msg = Message.from(e.getJSONObject("message"))
                appendMessage(msg)
                bumpTile(msg)
                // Own messages, such as ones sent from another device, update the list but raise
                // no notification hook. A chat not opened yet has no card here: it is fetched for
                // the notification (a group's title, its members' names).
                if (msg.senderId != Prefs.meId) scope.launch {
                    // A card fetched here serves only the notification and is not cached in chats.
                    val card = _chats.value[msg.chatId]
                        ?: runCatching { withContext(Dispatchers.IO) { Api.chat(msg.chatId) } }.getOrNull()
                    hooks?.onNewMessage(msg, card)
                }
            }

            "user.updated" -> {
                val user = User.from(e.getJSONObject("user"))
                // The raw JSON is saved so init can restore this user on the next start.
                if (user.id == Prefs.meId) {
                    _me.value = user
                    Prefs.meJson = e.getJSONObject("user").toString()
                }
                // Replaces only people already in the list; an unknown user is not added.
                _people.value = _people.value.map { if (it.id == user.id) user else it }
                _tiles.value = _tiles.value.map {
                    // Direct-chat tiles are matched by peerId and take the user's new name, login,
                    // avatar and colour.
                    if (it.peerId == user.id)
                        it.copy(title = user.fullName, subtitle = user.login,
                            avatar = user.avatar, color = user.color)
                    else it
                }
            }

            "contacts.changed" -> {
                refresh()
                // addedBy is optional; without it only the refresh happens.
                e.optJSONObject("addedBy")?.let {
                    val user = User.from(it)
                    _notice.value = "${user.fullName} добавил вас в контакты"
                }
            }

            "call.state" -> {
                val chatId = e.optLong("chatId")
                val info = CallInfo(
                    chatId = chatId,
                    video = e.optBoolean("video"),
                    startedBy = e.optLong("startedBy"),
                    joined = e.optJSONArray("joined").toLongList().toSet(),
                    ringing = e.optJSONArray("ringing").toLongList().toSet()
                )
                // Each event replaces the chat's whole entry, so joined and ringing are the
                // server's full sets, not changes to merge.
                _calls.value = _calls.value + (chatId to info)
                e.optJSONObject("chat")?.let {
                    val card = ChatCard.from(it)
                    _chats.value = _chats.value + (card.chatId to card)
                }
                val mine = _myCall.value
                if (mine != null && mine.chatId == chatId)
                    // Only the other participants are kept as peers, and only when this device's
                    // call is in the same chat.
                    _myCall.value = mine.copy(peers = info.joined.filter { id -> id != Prefs.meId })
            }

            "call.ended" -> {
                val chatId = e.optLong("chatId")
                _calls.value = _calls.value - chatId
                // myCall is cleared only for the same chat, but the hook fires for every ended
                // call.
                if (_myCall.value?.chatId == chatId) _myCall.value = null
                hooks?.onCallEnded(chatId, e.optString("reason"))
            }

            // Peers of the call: the call becomes active with them.
            "call.peers" -> {
                val chatId = e.optLong("chatId")
                val peers = e.optJSONArray("peers").toLongList()
                val mine = _myCall.value
                if (mine != null && mine.chatId == chatId)
                    // Moves this device's call to ACTIVE, which turns a CALLING call into a
                    // connected one; the hook fires even when the chat is not this device's call.
                    _myCall.value = mine.copy(stage = CallStage.ACTIVE, peers = peers)
                hooks?.onCallAccepted(chatId, peers, e.optBoolean("video"))
            }

            // Answered on another device — stop ringing here without declining.
            "call.answered.elsewhere" -> {
                val chatId = e.optLong("chatId")
                // Only a ringing INCOMING call is dropped; a CALLING or ACTIVE call in that chat
                // is left alone.
                if (_myCall.value?.chatId == chatId &&
                    _myCall.value?.stage == CallStage.INCOMING) {
                    _myCall.value = null
                    hooks?.onCallEnded(chatId, "")
                }
            }

            // A call signal, passed on to the hooks.
            "sig" -> hooks?.onSignal(
                e.optLong("chatId"), e.optLong("from"), e.optJSONObject("data") ?: JSONObject()
            )

            "call.joined" -> hooks?.onPeerJoined(e.optLong("chatId"), e.optLong("userId"))

            "call.left" -> hooks?.onPeerLeft(e.optLong("chatId"), e.optLong("userId"))

            "call.incoming" -> handleIncoming(e)

            "error" -> _notice.value =
                e.optString("error").ifBlank { "Сервер не смог выполнить действие" }
        }
    }

    // An incoming call: a group call is only announced, a 1:1 call rings unless a call is running.
    private fun handleIncoming(e: JSONObject) {
        val chatId = e.optLong("chatId")
        val group = e.optBoolean("group")
        val card = e.optJSONObject("chat")?.let { ChatCard.from(it) }
        // The card from the event is cached so joinCall and notifications can use it later.
        if (card != null) _chats.value = _chats.value + (card.chatId to card)
        val who = e.optJSONObject("from")?.let { User.from(it) }

        if (group) {
            hooks?.onGroupCallStarted(chatId, card?.title ?: "Группа")
        } else if (_myCall.value == null) {
            val call = MyCall(
                stage = CallStage.INCOMING, chatId = chatId, video = e.optBoolean("video"),
                group = false, title = who?.fullName ?: card?.title ?: "Звонок",
                avatar = who?.avatar ?: card?.avatar, color = who?.color ?: card?.color ?: 0,
                initials = who?.initials ?: card?.initials ?: "?", otherId = who?.id,
                speaker = e.optBoolean("video")
            )
            _myCall.value = call
            hooks?.onIncomingCall(call)
        }
    }

    // — message bookkeeping —————————————————————————————————

    private fun appendMessage(msg: Message) {
        var messages = _messages.value[msg.chatId].orEmpty()
        // The echo of this user's own message removes every pending copy with the same text, so
        // two pending "ok" copies both disappear on the first "ok" echo.
        if (msg.senderId == Prefs.meId) {
            messages = messages.filterNot { it.pending && it.text == msg.text }
        }
        // A message whose id is already present is dropped, and so are the filtered results above,
        // so a repeated echo changes nothing.
        if (messages.any { it.id == msg.id }) return
        // New messages go to the end of the list without sorting by createdAt.
        _messages.value = _messages.value + (msg.chatId to messages + msg)
    }

    private fun bumpTile(msg: Message) {
        // A message from anyone else marks the tile unread; this user's own message clears the
        // flag.
        val mine = msg.senderId == Prefs.meId
        _tiles.value = _tiles.value
            .map {
                if (it.chatId == msg.chatId)
                    it.copy(lastText = msg.text, lastAt = msg.createdAt, unread = !mine)
                else it
            }
            .sortedWith(compareByDescending<Tile> { it.lastAt }.thenBy { it.title })
        // A message for a chat with no tile triggers refresh so the new chat's tile is loaded.
        if (_tiles.value.none { it.chatId == msg.chatId }) refresh()
    }

    /** Callbacks for call, message and connection events. */
    interface Hooks {
        fun onIncomingCall(call: MyCall)
        fun onGroupCallStarted(chatId: Long, title: String)
        fun onCallAccepted(chatId: Long, peers: List<Long>, video: Boolean)
        fun onCallStarting(call: MyCall)
        /**
         * reason is empty when the call was ended on this device or answered on another one.
         */
        fun onCallEnded(chatId: Long, reason: String)
        fun onPeerJoined(chatId: Long, userId: Long)
        fun onPeerLeft(chatId: Long, userId: Long)
        /**
         * Called with an empty JSONObject when the signal carries no "data".
         */
        fun onSignal(chatId: Long, from: Long, data: JSONObject)
        fun onNewMessage(message: Message, chat: ChatCard?)
        fun onConnectionChanged(connected: Boolean)
    }
}
