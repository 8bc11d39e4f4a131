/*
 * Checks the connection notification and the notification channels. It also covers reconnect
 * timing after the server drops, the Socket's stop-and-start ordering, message notifications and
 * how tapping them opens the chat, restarts after a reboot or task removal, and the one-time
 * battery question. Peers stand in for Anna's account and her contacts. The host's recorded
 * notifications and system requests are read back directly.
 */
package systems.quavovel.messenger

import android.app.NotificationManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.MessengerService
import systems.quavovel.messenger.core.Notifications.ID_CONNECTION
import systems.quavovel.messenger.core.Notifications.ID_MESSAGE_BASE
import systems.quavovel.messenger.core.Prefs
import systems.quavovel.messenger.core.Socket
import systems.quavovel.messenger.core.Store

/** The background service, its reconnects and the message notifications. */
class ServiceTest : AppTest() {
    /** A phone where anna signed in before, the app started and connected. */
    private fun startConnected() {
        startSignedIn()
        // Most tests rely on the socket being up before they act.
        until { Store.connected.value }
    }

    /** Notification [id]'s title (a chat's: [tag] is its id), or null while it is not shown. */
    private fun title(id: Int, tag: Long? = null) =
        host.notifications.firstOrNull { it.id == id && it.tag == tag?.toString() }?.notification?.extras?.getCharSequence("android.title")?.toString()

    /**
     * Counts the requests the app made to the system to be exempted from battery optimization.
     */
    private fun batteryQuestions() = host.systemRequests.count { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }

    @Test
    fun startWhenSignedInRunsTheServiceWithItsConnectionNotification() {
        Peer(Api.SERVER, "anna")
        startConnected()
        assertTrue(sees("Близкие"))
        assertTrue(Store.connected.value)
        assertEquals("Мессенджер на связи", title(ID_CONNECTION))
        // Exactly these three channel ids must be registered.
        assertEquals(setOf("connection", "calls", "messages"),
            host.app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }.toSet())
    }

    @Test
    fun aDroppedConnectionComesBackAfterItsBackoffAndAtOnceWhenTheNetworkReturns() {
        Peer(Api.SERVER, "anna")
        startConnected()
        val port = Api.SERVER.substringAfterLast(':').toInt()
        server.shutdown()
        // The connection notification's title shows the drop before Store is checked.
        until { title(ID_CONNECTION) == "Мессенджер: восстанавливаю связь" }
        assertFalse(Store.connected.value)
        server.start(port)
        until { Store.connected.value }
        assertEquals("Мессенджер на связи", title(ID_CONNECTION))

        // Retries at 2, 6, 14 and 30 s fail; the next waits until 60 s, unless the network comes back.
        server.shutdown()
        // The clock reaches 40 s with the server still down.
        host.settle(40_000)
        server.start(port)
        host.settle(1000)
        // At 41 s, before the 60 s retry, the app is still offline.
        assertFalse(Store.connected.value)
        host.networkAvailable()
        // Only the network callback can explain a reconnect this early.
        until { Store.connected.value }
        assertTrue(Store.connected.value)
    }

    @Test
    fun aSocketStartedAgainAfterStopKeepsItsNewConnection() {
        Peer(Api.SERVER, "anna")
        // Signs anna in through Api so the Socket built below can connect. The service is not
        // used.
        Prefs.init(host.app); Api.login("anna", "secret1")
        var drops = 0
        // The third callback counts drops.
        val socket = Socket({}, {}, { drops++ })
        socket.start()
        host.settle()
        // The old socket's close comes after the new one opened: it must not drop the new one.
        socket.stop()
        socket.start()
        // The 3000 ms settle gives the old socket's close time to arrive after the new one has
        // opened.
        host.settle(3000)
        assertTrue(socket.connected)
        assertEquals(0, drops)
        socket.stop()
    }

    @Test
    fun aMessageFromSomeoneElseRaisesANotificationThatOpensItsChat() {
        // This Peer only creates Anna's account. It never connects.
        val anna = Peer(Api.SERVER, "anna")
        val petr = Peer(Api.SERVER, "petr").connect()
        petr.call("POST", "/api/contacts", JSONObject().put("login", "anna"))
        val chat = petr.call("POST", "/api/chats/direct", JSONObject().put("userId", anna.id)).getJSONObject("chat").getLong("chatId")
        startConnected()
        for (text in listOf("Привет", "Ты дома?")) {
            petr.send("msg") { put("chatId", chat); put("text", text) }
            // Message notifications share the id ID_MESSAGE_BASE and are told apart by the chat id
            // as tag. In a direct chat, the title is the sender's name.
            until { title(ID_MESSAGE_BASE, chat) != null }
            assertEquals("Пётр Иванов", title(ID_MESSAGE_BASE, chat))
            host.press(text)
            assertTrue(host.screen().toString(), sees("Сообщение") && sees(text))
            // Opening the chat removes its notification.
            assertNull(title(ID_MESSAGE_BASE, chat))
            // The second time through the loop, the same chat's next notification must open it
            // again.
            host.back() // then a tap on the same chat's next notification opens it again
        }
    }

    @Test
    fun messageNotificationsNameTheGroupAndSkipOwnMessagesAndCalls() {
        val anna = Peer(Api.SERVER, "anna")
        val petr = Peer(Api.SERVER, "petr").connect()
        petr.call("POST", "/api/contacts", JSONObject().put("login", "anna"))
        val group = petr.call("POST", "/api/groups", JSONObject().put("title", "Семья").put("userIds", JSONArray().put(anna.id)))
            .getJSONObject("chat").getLong("chatId")
        val direct = petr.call("POST", "/api/chats/direct", JSONObject().put("userId", anna.id)).getJSONObject("chat").getLong("chatId")
        startConnected()
        petr.send("msg") { put("chatId", group); put("text", "Всем привет") }
        until { title(ID_MESSAGE_BASE, group) != null }
        // A group's notification title is the group name, a colon, then the sender.
        assertEquals("Семья: Пётр Иванов", title(ID_MESSAGE_BASE, group))

        // Anna's second socket sends her own message, which must not raise a notification.
        anna.connect().send("msg") { put("chatId", direct); put("text", "С другого телефона") }
        petr.send("call.start") { put("chatId", direct); put("video", false) }
        // Petr's call must be known to the app before his next message arrives.
        until { Store.myCall.value != null }
        petr.send("msg") { put("chatId", direct); put("text", "Возьми трубку") }
        until { Store.messages.value[direct].orEmpty().size == 2 }
        host.settle()
        // Both messages arrived, Anna's own and Petr's during the call, yet neither raised a
        // notification.
        assertEquals(2, Store.messages.value[direct]?.size)
        assertNull(title(ID_MESSAGE_BASE, direct))
    }

    @Test
    fun aRebootStartsTheServiceAgainOnlyWithAStoredToken() {
        Peer(Api.SERVER, "anna")
        val petr = Peer(Api.SERVER, "petr").connect()
        petr.call("POST", "/api/contacts", JSONObject().put("login", "anna"))
        Prefs.init(host.app)
        // No token has been stored yet, so the reboot starts no service.
        host.reboot()
        assertNull(host.service)
        startConnected()
        // Anna is Petr's contact, so her coming online reaches his socket.
        assertTrue(petr.next("presence").getBoolean("online"))
        host.reboot()
        assertFalse(petr.next("presence").getBoolean("online"))
        until { Store.connected.value }
        // The service came back after the reboot with no screen opened.
        assertNull(host.top)
        assertEquals("Мессенджер на связи", title(ID_CONNECTION))
        assertTrue(petr.next("presence").getBoolean("online"))
    }

    @Test
    fun removingTheTaskRestartsTheServiceAndStopEndsItsNotificationAndRetries() {
        Peer(Api.SERVER, "anna")
        startConnected()
        host.service!!.get().onTaskRemoved(null)
        // Removing the task requested a start of the service with ACTION_START.
        assertEquals(MessengerService.ACTION_START, shadowOf(host.app).peekNextStartedService()?.action)
        host.settle()
        MessengerService.stop(host.app)
        host.settle()
        assertNull(host.service)
        assertNull(title(ID_CONNECTION))
        host.settle(10_000)
        // Ten seconds pass with no reconnect, so stopping also ended the retries.
        assertFalse(Store.connected.value)
    }

    @Test
    fun theBatteryQuestionIsAskedOnceAfterSignIn() {
        Peer(Api.SERVER, "anna")
        host.launch()
        host.type("Логин", "anna"); host.type("Пароль", "secret1"); host.tap("Войти")
        until { Store.connected.value }
        assertNotNull(host.service)
        // Signing in asked the battery question once.
        assertEquals(1, batteryQuestions())
        host.removeTask()
        host.launch()
        assertTrue(sees("Близкие"))
        // Removing the task and launching again does not ask it a second time.
        assertEquals(1, batteryQuestions())
    }
}
