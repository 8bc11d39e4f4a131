package systems.quavovel.messenger

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.Prefs
import systems.quavovel.messenger.core.Store

/** Anna, the app's user (registered through Api), with the app started signed in. */
fun AppTest.startAsAnna(): Long {
    Prefs.init(host.app)
    val id = Api.register("anna", "secret1", "Анна", "Петрова").id
    host.launch()
    return id
}

/** Runs the app until [text] is on the screen; fails showing the screen if it does not come. */
fun AppTest.waitFor(text: String) {
    if (!until { sees(text) }) throw AssertionError("«$text» is not on the screen:\n" + host.screen().joinToString("\n"))
}

/** A peer, connected, that has added Anna to its contacts. */
fun AppTest.contact(login: String, first: String, last: String = "Иванов") = Peer(Api.SERVER, login, first, last).connect()
    .also { it.call("POST", "/api/contacts", JSONObject().put("login", "anna")) }

fun Peer.directChat(userId: Long) = call("POST", "/api/chats/direct", JSONObject().put("userId", userId))
    .getJSONObject("chat").getLong("chatId")

fun Peer.group(title: String, vararg ids: Long) = call("POST", "/api/groups",
    JSONObject().put("title", title).put("userIds", JSONArray(ids.toList()))).getJSONObject("chat").getLong("chatId")

fun Peer.say(chatId: Long, text: String) = send("msg") { put("chatId", chatId); put("text", text) }

class ContactsTest : AppTest() {
    @Test
    fun tilesShowTheLastTextUnreadOnlineAndCallMarks() {
        val anna = startAsAnna()
        val petr = contact("petr", "Пётр")
        waitFor("ПИ Пётр Иванов В сети")
        petr.say(petr.directChat(anna), "Привет")
        waitFor("Пётр Иванов Привет В сети Новое сообщение")
        val family = petr.group("Семья", anna)
        waitFor("С Семья")
        petr.send("call.start") { put("chatId", family); put("video", false) }
        waitFor("С Семья Идёт звонок")
        petr.close()
        // Gone offline: the line ends at the unread mark, without "В сети".
        waitFor("Пётр Иванов Привет Новое сообщение]")
    }

    @Test
    fun searchFromThreeLettersAddsAContactAndTellsTheOtherSide() {
        startAsAnna()
        val boris = Peer(Api.SERVER, "boris", "Борис", "Смирнов").connect()
        host.tap("Добавить близкого")
        host.type("Имя, фамилия или логин", "bo")
        host.settle(1000)
        assertFalse(sees("Борис Смирнов"))
        host.type("Имя, фамилия или логин", "zzz")
        waitFor("Никого не нашли")
        host.type("Имя, фамилия или логин", "бор")
        waitFor("Борис Смирнов")
        // Typing on while a search is still answered: the older one ends with no error.
        val gate = hold("/api/contacts/search")
        host.type("Имя, фамилия или логин", "бори")
        host.settle(1000, sleep = 50) // the 400 ms wait before a search is in real time
        host.type("Имя, фамилия или логин", "борис")
        gate.countDown()
        host.settle()
        assertFalse(host.screen().toString(), sees("Не получилось найти"))
        host.tap("Добавить")
        waitFor("Добавлен")
        assertEquals("anna", boris.next("contacts.changed").getJSONObject("addedBy").getString("login"))
        host.tap("Готово")
        waitFor("БС Борис Смирнов")
    }

    @Test
    fun openingATileLoadsHistoryClearsUnreadAndOpensDirectChatsOnDemand() {
        val anna = startAsAnna()
        val petr = contact("petr", "Пётр")
        val vera = contact("vera", "Вера", "Козлова")
        petr.say(petr.directChat(anna), "Как дела?")
        waitFor("Как дела? В сети Новое сообщение")
        host.tap("Пётр Иванов")
        waitFor("Как дела?")
        host.back()
        waitFor("Пётр Иванов Как дела? В сети]")
        // The receipt went out: the server counts nothing unread either.
        assertFalse(Api.tiles().first.first { it.title == "Пётр Иванов" }.unread)

        assertNull(Store.tiles.value.first { it.title == "Вера Козлова" }.chatId)
        host.tap("Вера Козлова")
        waitFor("Сообщение")
        assertEquals(vera.directChat(anna), Store.chats.value.values.single { it.peerId == vera.id }.chatId)
    }
}
