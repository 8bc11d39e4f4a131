/*
 * Drives the chat screen in the emulated app while Peer clients on the stub server act as the
 * other people. Each test signs Anna in, sets up contacts and chats over REST, then taps and types
 * in the app. It checks the screen, Store and the events that arrive on the peers' sockets.
 */
package systems.quavovel.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.Store

class ChatTest : AppTest() {
    @Test
    fun aSentMessageIsReplacedByTheEcho() {
        val anna = startAsAnna()
        val petr = contact("petr", "Пётр")
        val chat = petr.directChat(anna)
        waitFor("ПИ Пётр Иванов")
        host.tap("Пётр Иванов")
        host.type("Сообщение", "Привет")
        host.tap("Отправить")
        // Petr's socket shows that the server relayed the text. next passes over any other events
        // that arrived first.
        assertEquals("Привет", petr.next("msg").getJSONObject("message").getString("text"))
        // The settle lets the server's echo reach the app before Store is read.
        host.settle(500, sleep = 50)
        // single() fails if the pending copy and the echo both remain. Exactly one message must be
        // left, with a server id and no longer pending.
        val sent = Store.messages.value[chat]!!.single()
        assertTrue(sent.id > 0 && !sent.pending)
    }

    @Test
    fun aMessageWrittenOfflineIsSentWhenTheConnectionReturns() {
        val anna = startAsAnna()
        val petr = contact("petr", "Пётр")
        petr.directChat(anna)
        waitFor("ПИ Пётр Иванов")
        host.tap("Пётр Иванов")
        // The port is the text after the last colon, so a SERVER ending in :8080 gives 8080. The
        // server can then start again at the same address.
        val port = Api.SERVER.substringAfterLast(':').toInt()
        server.shutdown()
        // Waiting for the drop first means the message is written while the app is offline.
        until { !Store.connected.value }
        host.type("Сообщение", "Ты тут?")
        host.tap("Отправить")
        assertTrue(sees("Отправляется"))
        assertTrue(sees("Нет связи — сообщение уйдёт, когда интернет вернётся"))

        server.start(port)
        // Petr's socket went down with the old server, so he reconnects before reading the relayed
        // message.
        petr.connect()
        // until returns once the pending label is gone. The assertFalse after it fails if until
        // timed out instead.
        until { !sees("Отправляется") }
        assertFalse(sees("Отправляется"))
        assertTrue(sees("Ты тут?"))
        assertEquals("Ты тут?", petr.next("msg").getJSONObject("message").getString("text"))
    }

    @Test
    fun receivedMessagesUpdateTheOpenChatAndReorderTheTiles() {
        val anna = startAsAnna()
        val petr = contact("petr", "Пётр")
        val vera = contact("vera", "Вера", "Козлова")
        val family = petr.group("Семья", anna, vera.id)
        vera.say(vera.directChat(anna), "Утро")
        waitFor("Вера Козлова Утро")
        petr.say(family, "Все дома?")
        waitFor("Семья Все дома? Новое сообщение")
        // The group's message is the newest, so its tile goes first, ahead of Vera's.
        assertEquals(listOf("Семья", "Вера Козлова", "Пётр Иванов"), Store.tiles.value.map { it.title })

        host.tap("Вера Козлова")
        vera.say(vera.directChat(anna), "Ты где?")
        waitFor("Ты где?")
        host.back()
        // The closing bracket marks the end of the tile's line. Reading the message in the open
        // chat left no unread mark.
        waitFor("Вера Козлова Ты где? В сети]")
        assertEquals("Вера Козлова", Store.tiles.value.first().title)

        // In a group each message carries its sender's name.
        host.tap("Семья")
        vera.say(family, "Я дома")
        waitFor("Я дома")
        val lines = host.screen()
        // On the screen, each group message's sender name is the line just before its text.
        assertEquals("Пётр Иванов", lines[lines.indexOf("Все дома?") - 1])
        assertEquals("Вера Козлова", lines[lines.indexOf("Я дома") - 1])
    }
}
