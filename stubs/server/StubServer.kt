/*
 * Stand-in for the messenger server, for local runs and tests (the real one can't be had here):
 * REST under /api/…, avatar files under /files/avatar/…, the WebSocket at /ws?token=…, on one port
 * of 127.0.0.1 (okhttp's MockWebServer). All state lives in memory and comes from the requests.
 * In tests: StubServer().start() gives the base url; standalone: main(port), "down" / "up" on stdin.
 */
package stubserver

import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * HTTP requests enter through handle, which turns the path into a route by writing every numeric
 * segment as "*" and passes those numbers in order as ids. It then runs api while holding the same
 * lock that the WebSocket listener's callbacks take. A thrown Fail becomes a reply with its own
 * status code; any other exception becomes a 400. Open sockets are kept in conns, which decides
 * presence and where send delivers events. Their frames go through frame, and a call keyed by chat
 * id moves through accept, decline, leave and end.
 */
typealias Obj = Map<String, Any?>

class StubServer {
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private class User(val id: Long, var login: String, var password: String, var firstName: String, var lastName: String) {
        var avatar: String? = null
        val contacts = linkedSetOf<Long>()
        val fullName get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ").ifBlank { login }
    }

    private class Msg(val id: Long, val senderId: Long, val text: String, val at: Long)

    private class Chat(val id: Long, val group: Boolean, var title: String, val members: MutableSet<Long>) {
        var avatar: String? = null
        val messages = mutableListOf<Msg>()
        val read = mutableMapOf<Long, Long>() // user → last read message id
    }

    /** devices: the connection each joined user takes part from; the call's events for them go there. */
    private class Call(val startedBy: Long, val video: Boolean, val joined: MutableSet<Long>, val ringing: MutableSet<Long>) {
        val devices = mutableMapOf<Long, Conn>()
    }

    private class Conn(val user: Long, val token: String, val ws: WebSocket) {
        fun send(ev: Obj) { ws.send(Json.write(ev)) }
    }

    private val lock = Any()
    private val users = linkedMapOf<Long, User>()
    private val tokens = mutableMapOf<String, Long>()
    private val chats = linkedMapOf<Long, Chat>()
    private val calls = mutableMapOf<Long, Call>()
    private val conns = mutableListOf<Conn>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>()
    private var seq = 0L // one counter for the ids of users, chats, messages and files
    private lateinit var server: MockWebServer

    /** Starts on 127.0.0.1 (port 0: any free one); returns the base url. Again after shutdown, on the
     *  same port: the server is back with its state, as after a network outage. */
    fun start(port: Int = 0): String {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        // A port named (not 0) makes MockWebServer reuse the address, which a restart needs.
        server.start(InetAddress.getByName("127.0.0.1"), port.takeIf { it > 0 } ?: ServerSocket(0).use { it.localPort })
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    // ───── HTTP ─────

    private fun handle(req: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // the request log is not kept
        val url = req.requestUrl!!
        val segs = url.encodedPath.trim('/').split('/')
        val route = req.method + " " + segs.joinToString("/") { if (it.toLongOrNull() != null) "*" else it }
        return try {
            val body = if (req.getHeader("Content-Type")?.startsWith("application/json") == true)
                Json.parse(req.body.readUtf8().ifBlank { "{}" }) as Map<*, *> else emptyMap<String, Any?>()
            val r = synchronized(lock) { api(route, segs.mapNotNull { it.toLongOrNull() }, req, url, body) }
            r as? MockResponse ?: reply(200, r)
        } catch (f: Fail) {
            reply(f.code, mapOf("error" to f.message))
        } catch (e: Exception) {
            reply(400, mapOf("error" to "Неверный запрос"))
        }
    }

    private fun reply(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(Json.write(body))

    private fun api(route: String, ids: List<Long>, req: RecordedRequest, url: HttpUrl, body: Map<*, *>): Any {
        when (route) {
            "GET api/auth/check-login" -> {
                val e = loginError(url.queryParameter("login").orEmpty().trim(), null)
                return mapOf("free" to (e == null), "error" to e)
            }
            "POST api/auth/register" -> {
                val login = body.str("login").trim()
                loginError(login, null)?.let { throw Fail(if (it == TAKEN) 409 else 400, it) }
                val first = body.str("firstName").trim(); val last = body.str("lastName").trim()
                if (first.isEmpty() || last.isEmpty()) throw Fail(400, "Укажите имя и фамилию")
                val u = User(++seq, login, password(body.str("password")), first, last)
                users[u.id] = u
                return session(u)
            }
            "POST api/auth/login" -> return session(byLogin(body.str("login"))
                ?.takeIf { it.password == body.str("password") } ?: throw Fail(401, "Неверный логин или пароль"))
            "GET files/avatar/*" -> {
                val (type, bytes) = files[url.encodedPath] ?: throw Fail(404, "Файл не найден")
                return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
            }
            "GET ws" -> {
                val token = url.queryParameter("token").orEmpty()
                val uid = tokens[token] ?: throw Fail(401, "Нужно войти заново")
                return MockResponse().withWebSocketUpgrade(listener(uid, token))
            }
        }
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val me = tokens[token]?.let(users::get) ?: throw Fail(401, "Нужно войти заново")
        val chat: Chat
        when (route) {
            "POST api/auth/logout" -> {
                tokens.remove(token)
                conns.filter { it.token == token }.forEach { closed(it); it.ws.close(1000, "Выход") }
                return OK
            }
            "GET api/me" -> return mapOf("user" to json(me))
            "PUT api/me" -> {
                // Everything is checked before anything changes.
                val first = body["firstName"]?.toString()?.trim(); val last = body["lastName"]?.toString()?.trim()
                val login = body["login"]?.toString()?.trim(); val pass = body["password"]?.toString()?.let(::password)
                if (first == "" || last == "") throw Fail(400, "Имя и фамилия не могут быть пустыми")
                login?.let { l -> loginError(l, me)?.let { throw Fail(if (it == TAKEN) 409 else 400, it) } }
                first?.let { me.firstName = it }; last?.let { me.lastName = it }
                login?.let { me.login = it }; pass?.let { me.password = it }
                userUpdated(me)
                return mapOf("user" to json(me))
            }
            "POST api/me/avatar", "DELETE api/me/avatar" -> {
                me.avatar = if (req.method == "POST") upload(req, me.avatar) else { me.avatar?.let(files::remove); null }
                userUpdated(me)
                return mapOf("user" to json(me))
            }
            "DELETE api/me" -> { deleteUser(me); return OK }
            "GET api/tiles" -> return mapOf("tiles" to tiles(me), "online" to onlineContacts(me))
            "GET api/people" -> return mapOf("online" to onlineContacts(me),
                "people" to me.contacts.mapNotNull(users::get).sortedBy { it.fullName }.map(::json))
            "GET api/contacts/search" -> {
                val q = url.queryParameter("q").orEmpty().trim()
                if (q.isEmpty()) throw Fail(400, "Введите, кого искать")
                return mapOf("people" to users.values.filter { u ->
                    u !== me && listOf(u.login, u.firstName, u.lastName, u.fullName).any { it.contains(q, true) }
                }.take(50).map { json(it) + ("already" to (it.id in me.contacts)) })
            }
            "GET api/contacts/find" -> {
                val p = byLogin(url.queryParameter("login")) ?: throw Fail(404, NO_USER)
                return mapOf("person" to json(p), "already" to (p.id in me.contacts))
            }
            "POST api/contacts" -> {
                val p = byLogin(body.str("login")) ?: throw Fail(404, NO_USER)
                if (p === me) throw Fail(400, "Нельзя добавить в контакты самого себя")
                // Adding is mutual: each sees the other's tile; the added one gets a notice.
                if (me.contacts.add(p.id)) {
                    p.contacts.add(me.id)
                    send(p.id, ev("contacts.changed", "addedBy" to json(me)))
                    send(me.id, ev("contacts.changed"))
                }
                return mapOf("person" to json(p))
            }
            "DELETE api/contacts/*" -> {
                val p = users[ids[0]] ?: throw Fail(404, NO_USER)
                if (me.contacts.remove(p.id)) {
                    p.contacts.remove(me.id)
                    listOf(p.id, me.id).forEach { send(it, ev("contacts.changed")) }
                }
                return OK
            }
            "POST api/chats/direct" -> {
                val p = users[body["userId"].long()] ?: throw Fail(404, NO_USER)
                if (p === me) throw Fail(400, "Нельзя написать самому себе")
                chat = direct(me.id, p.id) ?: Chat(++seq, false, "", linkedSetOf(me.id, p.id)).also { chats[it.id] = it }
            }
            "GET api/chats/*" -> chat = member(ids[0], me)
            "GET api/chats/*/messages" -> {
                val before = url.queryParameter("before")?.toLongOrNull() ?: Long.MAX_VALUE
                val c = member(ids[0], me)
                return mapOf("messages" to c.messages.filter { it.id < before }.takeLast(50).map { msgJson(c, it) })
            }
            "POST api/groups", "POST api/groups/*/members" -> {
                val add = (body["userIds"] as? List<*>).orEmpty()
                    .map { it.long().takeIf(users::containsKey) ?: throw Fail(404, NO_USER) }
                chat = if (ids.isNotEmpty()) group(ids[0], me)
                    else Chat(++seq, true, title(body), linkedSetOf(me.id)).also { chats[it.id] = it }
                chat.members += add
                chatUpdated(chat)
            }
            "DELETE api/groups/*/members/*" -> {
                val c = group(ids[0], me)
                if (ids[1] !in c.members) throw Fail(404, "Такого участника в группе нет")
                leave(c, ids[1], "Звонок завершён")
                c.members.remove(ids[1])
                send(ids[1], ev("chat.removed", "chatId" to c.id))
                if (c.members.isEmpty()) chats.remove(c.id) else chatUpdated(c)
                return OK
            }
            "PUT api/groups/*", "POST api/groups/*/avatar" -> {
                chat = group(ids[0], me)
                if (req.method == "PUT") chat.title = title(body) else chat.avatar = upload(req, chat.avatar)
                chatUpdated(chat)
            }
            "GET api/ice" -> return mapOf("iceServers" to listOf(mapOf("urls" to listOf("stun:127.0.0.1:3478"))))
            else -> throw Fail(404, "Не найдено")
        }
        return mapOf("chat" to card(chat, me.id))
    }

    private fun session(u: User): Obj {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return mapOf("user" to json(u), "token" to token)
    }

    private fun loginError(login: String, self: User?) = when {
        login.length < 3 -> "Логин должен быть не короче 3 символов"
        login.any { !it.isLetterOrDigit() && it !in "._-" } -> "В логине можно использовать буквы, цифры и знаки . _ -"
        users.values.any { it !== self && it.login.equals(login, true) } -> TAKEN
        else -> null
    }

    private fun password(p: String) = p.takeIf { it.length >= 4 } ?: throw Fail(400, "Пароль должен быть не короче 4 символов")

    private fun title(body: Map<*, *>) = body.str("title").trim().ifEmpty { throw Fail(400, "Укажите название группы") }

    private fun byLogin(login: String?) = users.values.find { it.login.equals(login?.trim(), true) }

    private fun direct(a: Long, b: Long) = chats.values.find { !it.group && it.members == setOf(a, b) }

    private fun member(chatId: Long, me: User): Chat {
        val c = chats[chatId] ?: throw Fail(404, "Чат не найден")
        if (me.id !in c.members) throw Fail(403, "Вы не участник этого чата")
        return c
    }

    private fun group(chatId: Long, me: User) = member(chatId, me).also { if (!it.group) throw Fail(400, "Это не группа") }

    /** Stores the multipart part "avatar" and returns its new path; the old file is dropped. */
    private fun upload(req: RecordedRequest, old: String?): String {
        val boundary = req.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isNotEmpty()) MultipartReader(req.body, boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"avatar\"") != true) continue
                val path = "/files/avatar/${++seq}"
                files[path] = (part.headers["Content-Type"]?.takeIf { '*' !in it } ?: "application/octet-stream") to
                    part.body.readByteArray()
                old?.let(files::remove)
                return path
            }
        }
        throw Fail(400, "Нет файла с фотографией")
    }

    private fun deleteUser(me: User) {
        chats.values.filter { me.id in it.members && it.id in calls }.forEach { leave(it, me.id, "Звонок завершён") }
        conns.filter { it.user == me.id }.forEach { closed(it); it.ws.close(1000, "Аккаунт удалён") }
        tokens.values.removeAll { it == me.id }
        me.contacts.forEach { users[it]?.contacts?.remove(me.id); send(it, ev("contacts.changed")) }
        for (c in chats.values.filter { me.id in it.members }) {
            c.members.remove(me.id)
            if (c.group && c.members.isNotEmpty()) chatUpdated(c)
            else { chats.remove(c.id); c.members.forEach { send(it, ev("chat.removed", "chatId" to c.id)) } }
        }
        me.avatar?.let(files::remove)
        users.remove(me.id)
    }

    // ───── JSON shapes ─────

    private fun color(id: Long) = listOf(0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0x7986CB)
        .let { it[(id % it.size).toInt()] } or 0xFF000000.toInt()

    private fun json(u: User?): Obj = if (u == null) emptyMap() else mapOf("id" to u.id, "login" to u.login,
        "firstName" to u.firstName, "lastName" to u.lastName, "avatar" to u.avatar, "color" to color(u.id))

    private fun msgJson(c: Chat, m: Msg) = mapOf("id" to m.id, "chatId" to c.id, "senderId" to m.senderId,
        "kind" to "text", "text" to m.text, "createdAt" to m.at)

    /** The chat as [viewer] sees it: a direct chat carries the other user's name, photo and colour. */
    private fun card(c: Chat, viewer: Long): Obj {
        val peer = if (c.group) null else users[c.members.firstOrNull { it != viewer } ?: viewer]
        return mapOf("kind" to if (c.group) "group" else "direct", "chatId" to c.id, "peerId" to peer?.id,
            "title" to (peer?.fullName ?: c.title), "avatar" to if (c.group) c.avatar else peer?.avatar,
            "color" to color(peer?.id ?: c.id), "members" to c.members.mapNotNull(users::get).map(::json))
    }

    /** A tile per contact (its direct chat, if any) and per group; newest first. */
    private fun tiles(me: User): List<Obj> {
        fun tile(c: Chat?, peer: User?): Obj {
            val last = c?.messages?.lastOrNull()
            val read = c?.read?.get(me.id) ?: 0
            return mapOf("kind" to if (peer == null) "group" else "direct", "chatId" to c?.id, "peerId" to peer?.id,
                "title" to (peer?.fullName ?: c!!.title), "subtitle" to (peer?.login ?: participants(c!!.members.size)),
                "avatar" to if (peer != null) peer.avatar else c!!.avatar, "color" to color(peer?.id ?: c!!.id),
                "lastText" to (last?.text ?: ""), "lastAt" to (last?.at ?: 0L),
                "unread" to (c?.messages?.count { it.id > read && it.senderId != me.id } ?: 0))
        }
        return (me.contacts.mapNotNull(users::get).map { tile(direct(me.id, it.id), it) } +
            chats.values.filter { it.group && me.id in it.members }.map { tile(it, null) })
            .sortedWith(compareByDescending<Obj> { it["lastAt"] as Long }.thenBy { it["title"] as String })
    }

    private fun participants(n: Int) = "$n " + when {
        n % 10 == 1 && n % 100 != 11 -> "участник"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "участника"
        else -> "участников"
    }

    // ───── events ─────

    private fun ev(t: String, vararg kv: Pair<String, Any?>): Obj = mapOf("t" to t, *kv)

    private fun send(uid: Long, ev: Obj) = conns.filter { it.user == uid }.forEach { it.send(ev) }

    private fun online(uid: Long) = conns.any { it.user == uid }

    private fun onlineContacts(u: User) = u.contacts.filter(::online)

    private fun userUpdated(u: User) = (u.contacts + u.id).forEach { send(it, ev("user.updated", "user" to json(u))) }

    private fun chatUpdated(c: Chat) = c.members.forEach { send(it, ev("chat.updated", "chat" to card(c, it))) }

    private fun presence(u: Long, on: Boolean) =
        users[u]?.contacts?.forEach { send(it, ev("presence", "userId" to u, "online" to on)) }

    // ───── WebSocket ─────

    private fun listener(uid: Long, token: String) = object : WebSocketListener() {
        var conn: Conn? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { conn = Conn(uid, token, webSocket).also(::opened) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { conn?.takeIf { it in conns }?.let { frame(it, text) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { conn?.let(::closed) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { conn?.let(::closed) }
        }
    }

    private fun opened(c: Conn) {
        val first = !online(c.user)
        conns += c
        c.send(ev("ready"))
        c.send(ev("presence.list", "userIds" to users[c.user]?.let(::onlineContacts).orEmpty()))
        if (first) presence(c.user, true)
        // Calls running in the user's chats, and the ones still ringing for them.
        for ((chatId, call) in calls) {
            val chat = chats[chatId]?.takeIf { c.user in it.members } ?: continue
            c.send(callState(chat, call, c.user))
            if (c.user in call.ringing) c.send(incoming(chat, call, c.user))
        }
    }

    private fun closed(c: Conn) {
        if (!conns.remove(c)) return
        calls.values.forEach { if (it.devices[c.user] === c) it.devices.remove(c.user) }
        if (online(c.user)) return
        presence(c.user, false)
        calls.filterValues { c.user in it.joined }.keys.mapNotNull(chats::get).forEach { leave(it, c.user, "Звонок завершён") }
    }

    private fun frame(c: Conn, text: String) {
        fun fail(error: String) = c.send(ev("error", "error" to error))
        val f = runCatching { Json.parse(text) as Map<*, *> }.getOrNull() ?: return fail("Неверное сообщение")
        val type = f["t"] as? String
        if (type !in FRAMES) return fail("Неизвестный тип сообщения: $type")
        val chat = chats[f["chatId"].long()] ?: return fail("Чат не найден")
        val u = c.user
        if (u !in chat.members) return fail("Вы не участник этого чата")
        val call = calls[chat.id]
        when (type) {
            "msg" -> {
                val body = f["text"]?.toString()?.trim().orEmpty()
                if (body.isEmpty()) return fail("Пустое сообщение")
                val m = Msg(++seq, u, body, System.currentTimeMillis())
                chat.messages += m
                chat.read[u] = m.id
                chat.members.forEach { send(it, ev("msg", "message" to msgJson(chat, m))) }
            }
            "read" -> chat.read[u] = maxOf(chat.read[u] ?: 0, f["messageId"].long())
            "call.start" -> {
                if (call != null) return accept(c, chat, call)
                val started = Call(u, f["video"] == true, linkedSetOf(u), (chat.members - u).toMutableSet())
                started.devices[u] = c
                calls[chat.id] = started
                started.ringing.forEach { send(it, incoming(chat, started, it)) }
                broadcastState(chat)
            }
            "call.accept" -> if (call != null) accept(c, chat, call)
                else c.send(ev("call.ended", "chatId" to chat.id, "reason" to "Звонок уже завершён"))
            "call.decline" -> decline(chat, u)
            "call.leave" -> leave(chat, u, "Звонок завершён")
            "sig" -> {
                val to = f["to"].long()
                if (to !in chat.members) return fail("Собеседник не в этом чате")
                val sig = ev("sig", "chatId" to chat.id, "from" to u, "data" to f["data"])
                call?.devices?.get(to)?.send(sig) ?: send(to, sig)
            }
        }
    }

    // ───── calls ─────

    private fun incoming(chat: Chat, call: Call, to: Long) = ev("call.incoming", "chatId" to chat.id,
        "from" to json(users[call.startedBy]), "video" to call.video, "group" to chat.group, "chat" to card(chat, to))

    private fun callState(chat: Chat, call: Call, to: Long) = ev("call.state", "chatId" to chat.id, "video" to call.video,
        "startedBy" to call.startedBy, "joined" to call.joined.toList(), "ringing" to call.ringing.toList(),
        "chat" to card(chat, to))

    private fun broadcastState(chat: Chat) = calls[chat.id]?.let { call -> chat.members.forEach { send(it, callState(chat, call, it)) } }

    private fun toDevice(call: Call, uid: Long, ev: Obj) = call.devices[uid]?.send(ev) ?: send(uid, ev)

    /**
     * In a call still ringing (only its starter in it) the starter gets the answerer as peer and
     * makes the offer; a later joiner gets everyone already in as peers and offers to them.
     */
    private fun accept(c: Conn, chat: Chat, call: Call) {
        val u = c.user
        if (u in call.joined) return
        val before = call.joined.toList()
        call.ringing.remove(u); call.joined.add(u); call.devices[u] = c
        if (before.size == 1) toDevice(call, before[0], ev("call.peers", "chatId" to chat.id, "peers" to listOf(u), "video" to call.video))
        else {
            c.send(ev("call.peers", "chatId" to chat.id, "peers" to before, "video" to call.video))
            before.forEach { toDevice(call, it, ev("call.joined", "chatId" to chat.id, "userId" to u)) }
        }
        conns.filter { it.user == u && it !== c }.forEach { it.send(ev("call.answered.elsewhere", "chatId" to chat.id)) }
        broadcastState(chat)
    }

    /** Declining ends a 1:1 call; in a group it only stops the ringing for that user. */
    private fun decline(chat: Chat, u: Long) {
        val call = calls[chat.id] ?: return
        if (!chat.group) return end(chat, "Собеседник отклонил звонок", u)
        call.ringing.remove(u)
        broadcastState(chat)
    }

    /** Leaving ends the call once fewer than two remain in it; one not in the call declines. */
    private fun leave(chat: Chat, u: Long, reason: String) {
        val call = calls[chat.id] ?: return
        if (u !in call.joined) return decline(chat, u)
        call.joined.remove(u); call.ringing.remove(u); call.devices.remove(u)
        if (call.joined.size < 2) return end(chat, reason, u)
        chat.members.filter { it != u }.forEach { send(it, ev("call.left", "chatId" to chat.id, "userId" to u)) }
        broadcastState(chat)
    }

    /** The one whose action ended the call gets no reason to show. */
    private fun end(chat: Chat, reason: String, by: Long) {
        calls.remove(chat.id)
        chat.members.forEach { send(it, ev("call.ended", "chatId" to chat.id, "reason" to if (it == by) "" else reason)) }
    }

    private companion object {
        const val TAKEN = "Этот логин уже занят"
        const val NO_USER = "Пользователь не найден"
        val OK = emptyMap<String, Any?>()
        val FRAMES = setOf("msg", "read", "call.start", "call.accept", "call.decline", "call.leave", "sig")

        fun Map<*, *>.str(k: String) = this[k] as? String ?: ""
        fun Any?.long() = (this as? Number)?.toLong() ?: 0L
    }
}

/** Standalone: `stubserver.StubServerKt [port]` (default 8080), on 127.0.0.1 until stopped. */
fun main(args: Array<String>) {
    Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val server = StubServer()
    println("Сервер-заглушка мессенджера: ${server.start(port)}")
    // "down" and "up" on standard input take the server off the network and back, its state kept.
    while (true) when (readLine()?.trim() ?: break) {
        "down" -> runCatching { server.shutdown(); println("сервер недоступен") }
        "up" -> runCatching { println("сервер снова доступен: ${server.start(port)}") }
    }
    Thread.currentThread().join()
}
