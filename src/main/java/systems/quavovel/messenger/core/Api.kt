/*
 * Wraps the messenger's HTTP endpoints as blocking calls that build JSON requests, run them on one
 * shared OkHttpClient and turn the replies into User, ChatCard, Message and Tile objects. Almost
 * every call goes through request, which adds the saved Bearer token, and then call, which turns
 * transport failures and non-2xx replies into ApiError with a readable message. Login and
 * registration store the returned token, user id and user JSON in Prefs through saveSession, and
 * authenticated calls send that token. Logout clears Prefs. Each call runs execute() synchronously
 * and blocks the calling thread.
 */
package systems.quavovel.messenger.core

import android.os.Build
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Минимальный клиент REST-API мессенджера. Авторизация — Bearer-токен,
 * сохранённый после логина.
 */
object Api {
    /** The server's base address: the JVM system property "messenger.server", else the default. */
    val SERVER: String get() = System.getProperty("messenger.server") ?: "https://chat.example"

    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * The single client is shared by every call; the 20-second ping interval applies only to
     * HTTP/2 and WebSocket connections made through it.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Any value starting with "http" (which also matches "https") passes through unchanged;
     * anything else is taken as a server-relative path, so "/a/1.png" becomes SERVER + "/a/1.png".
     */
    fun avatarUrl(path: String?) = if (path == null) null else
        if (path.startsWith("http")) path else SERVER + path

    // ───── Базовые вызовы ─────

    private fun request(path: String, method: String, body: JSONObject?, auth: Boolean): JSONObject {
        val b = Request.Builder().url(SERVER + path)
        // When auth is true but no token is saved, the request is still sent, just without the
        // header.
        if (auth) Prefs.token?.let { b.header("Authorization", "Bearer $it") }
        // OkHttp requires a body for POST and PUT, so those methods send "{}" when body is null;
        // DELETE carries a body only if one is given.
        when (method) {
            "GET" -> b.get()
            "DELETE" -> if (body != null) b.delete(body.toString().toRequestBody(json)) else b.delete()
            else -> b.method(method, (body?.toString() ?: "{}").toRequestBody(json))
        }
        return call(b.build())
    }

    private fun call(req: Request): JSONObject {
        // Any failure to reach the server or read the reply, including timeouts, becomes an
        // ApiError with the default status 0.
        val resp = try {
            http.newCall(req).execute()
        } catch (e: Exception) {
            throw ApiError("Нет связи с сервером. Проверьте интернет")
        }
        // use closes the response on every path, including the throw below.
        resp.use {
            val text = it.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object, so such a success still returns
            // normally and such an error falls back to the status-code message.
            val obj = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: Exception) { JSONObject() }
            if (!it.isSuccessful) {
                // A non-blank "error" field from the server wins; otherwise the status picks a
                // fixed message, e.g. a bare 413 gives the file-size text.
                val msg = obj.optString("error").ifBlank {
                    when (it.code) {
                        401 -> "Нужно войти заново"
                        403 -> "Нет доступа"
                        413 -> "Файл слишком большой"
                        else -> "Сервер не смог выполнить запрос"
                    }
                }
                throw ApiError(msg, it.code)
            }
            return obj
        }
    }

    /**
     * These helpers always send the token; only the auth endpoints call request with auth false.
     */
    private fun get(path: String) = request(path, "GET", null, true)
    private fun post(path: String, body: JSONObject) = request(path, "POST", body, true)
    private fun put(path: String, body: JSONObject) = request(path, "PUT", body, true)
    private fun del(path: String) = request(path, "DELETE", null, true)

    // ───── Аутентификация ─────

    fun checkLogin(login: String): Pair<Boolean, String?> {
        // The login is URL-encoded so characters such as spaces or & cannot break the query
        // string.
        val o = request("/api/auth/check-login?login=${URLEncoder.encode(login, "UTF-8")}", "GET", null, false)
        // optString gives "" for a missing key and can give the text "null" for a JSON null, so
        // both count as no error.
        val err = o.optString("error").let { if (it.isBlank() || it == "null") null else it }
        return o.optBoolean("free") to err
    }

    fun register(login: String, password: String, firstName: String, lastName: String): User {
        val o = JSONObject().put("login", login).put("password", password)
            .put("firstName", firstName).put("lastName", lastName)
        // The device model is sent as "device", with a fixed fallback when Build.MODEL is null.
        val resp = request("/api/auth/register", "POST", o.put("device", Build.MODEL ?: "android"), false)
        return saveSession(resp)
    }

    fun login(login: String, password: String): User {
        val o = JSONObject().put("login", login).put("password", password)
        val resp = request("/api/auth/login", "POST", o.put("device", Build.MODEL ?: "android"), false)
        return saveSession(resp)
    }

    /**
     * A reply lacking "user" or "token" throws JSONException before any Prefs field changes,
     * because the user is parsed and the token read before the first write.
     */
    private fun saveSession(o: JSONObject): User {
        val user = User.from(o.getJSONObject("user"))
        Prefs.token = o.getString("token")
        Prefs.meId = user.id
        Prefs.meJson = o.getJSONObject("user").toString()
        return user
    }

    fun logout() {
        // The server call is best effort: any failure, e.g. no network, is swallowed so the local
        // session is cleared regardless.
        runCatching { post("/api/auth/logout", JSONObject()) }
        Prefs.clear()
    }

    // ───── Профиль ─────

    fun me(): User = User.from(get("/api/me").getJSONObject("user"))

    /**
     * Only non-null arguments go into the body, so updateMe(firstName = "A") sends just
     * {"firstName":"A"}.
     */
    fun updateMe(firstName: String? = null, lastName: String? = null, login: String? = null, password: String? = null): User {
        val o = JSONObject()
        firstName?.let { o.put("firstName", it) }
        lastName?.let { o.put("lastName", it) }
        login?.let { o.put("login", it) }
        password?.let { o.put("password", it) }
        val u = User.from(put("/api/me", o).getJSONObject("user"))
        // Unlike saveSession, meJson is rebuilt from the parsed User with a fixed set of fields
        // instead of the raw reply.
        Prefs.meJson = JSONObject().put("id", u.id).put("login", u.login)
            .put("firstName", u.firstName).put("lastName", u.lastName)
            .put("avatar", u.avatar).put("color", u.color).toString()
        return u
    }

    fun deleteAccount() { del("/api/me") }

    fun uploadAvatar(file: File): User =
        uploadImage("/api/me/avatar", file) { User.from(it.getJSONObject("user")) }

    fun removeAvatar(): User = User.from(del("/api/me/avatar").getJSONObject("user"))

    fun uploadGroupAvatar(chatId: Long, file: File): ChatCard =
        uploadImage("/api/groups/$chatId/avatar", file) { ChatCard.from(it.getJSONObject("chat")) }

    /**
     * Skips request because the body is multipart; the file always goes in the "avatar" part, for
     * user and group avatars alike, and the reply still passes through call, so errors are mapped
     * the same way.
     */
    private fun <T> uploadImage(path: String, file: File, map: (JSONObject) -> T): T {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("avatar", file.name, file.asRequestBody("image/*".toMediaType()))
            .build()
        val req = Request.Builder().url(SERVER + path).post(body)
            .apply { Prefs.token?.let { header("Authorization", "Bearer $it") } }.build()
        return map(call(req))
    }

    // ───── Тайлы / контакты ─────

    /** Возвращает (тайлы, список id онлайн) */
    fun tiles(): Pair<List<Tile>, List<Long>> {
        val o = get("/api/tiles")
        // A missing "tiles" array yields an empty list rather than an error.
        val tiles = o.optJSONArray("tiles")?.let { a ->
            (0 until a.length()).map { Tile.from(a.getJSONObject(it)) }
        } ?: emptyList()
        return tiles to o.optJSONArray("online").toLongList()
    }

    fun people(): Pair<List<User>, List<Long>> {
        val o = get("/api/people")
        val people = o.optJSONArray("people")?.let { a ->
            (0 until a.length()).map { User.from(a.getJSONObject(it)) }
        } ?: emptyList()
        return people to o.optJSONArray("online").toLongList()
    }

    fun searchPeople(query: String): List<Pair<User, Boolean>> {
        val o = get("/api/contacts/search?q=${URLEncoder.encode(query, "UTF-8")}")
        val a = o.optJSONArray("people") ?: return emptyList()
        // "already" is read with optBoolean, so an entry without it counts as false.
        return (0 until a.length()).map { val p = a.getJSONObject(it); User.from(p) to p.optBoolean("already") }
    }

    /**
     * Only a 404 means no such login and returns null; every other ApiError, including status 0
     * for no connection, is rethrown.
     */
    fun findPerson(login: String): Pair<User, Boolean>? = try {
        val o = get("/api/contacts/find?login=${URLEncoder.encode(login, "UTF-8")}")
        User.from(o.getJSONObject("person")) to o.optBoolean("already")
    } catch (e: ApiError) { if (e.status == 404) null else throw e }

    fun addContact(login: String): User =
        User.from(post("/api/contacts", JSONObject().put("login", login)).getJSONObject("person"))

    fun removeContact(userId: Long) { del("/api/contacts/$userId") }

    // ───── Чаты / сообщения ─────

    fun openDirect(userId: Long): ChatCard =
        ChatCard.from(post("/api/chats/direct", JSONObject().put("userId", userId)).getJSONObject("chat"))

    fun chat(chatId: Long): ChatCard =
        ChatCard.from(get("/api/chats/$chatId").getJSONObject("chat"))

    fun messages(chatId: Long, before: Long? = null): List<Message> {
        // before is passed as a query parameter when given; null requests without it.
        val q = if (before != null) "?before=$before" else ""
        val a = get("/api/chats/$chatId/messages$q").optJSONArray("messages") ?: return emptyList()
        return (0 until a.length()).map { Message.from(a.getJSONObject(it)) }
    }

    fun createGroup(title: String, userIds: List<Long>): ChatCard {
        val arr = JSONArray(); userIds.forEach { arr.put(it) }
        return ChatCard.from(post("/api/groups", JSONObject().put("title", title).put("userIds", arr)).getJSONObject("chat"))
    }

    fun addToGroup(chatId: Long, userIds: List<Long>): ChatCard {
        val arr = JSONArray(); userIds.forEach { arr.put(it) }
        return ChatCard.from(post("/api/groups/$chatId/members", JSONObject().put("userIds", arr)).getJSONObject("chat"))
    }

    fun leaveGroup(chatId: Long, userId: Long) { del("/api/groups/$chatId/members/$userId") }

    fun renameGroup(chatId: Long, title: String): ChatCard =
        ChatCard.from(put("/api/groups/$chatId", JSONObject().put("title", title)).getJSONObject("chat"))

    /**
     * Returns an empty array when the reply has no "iceServers"; the entries are handed back
     * unparsed.
     */
    fun ice(): JSONArray = get("/api/ice").optJSONArray("iceServers") ?: JSONArray()
}
