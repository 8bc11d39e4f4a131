/*
 * Runs call flows end to end: the app under Robolectric is signed in as one user, and the other
 * users are Peer objects that talk to the stub server directly. signInWithPeter prepares a contact
 * with a direct chat. Peer.await polls a peer's events while the host advances, and describe and
 * answerOffer stand in for the remote SDP side. Each test drives the screen or notifications and
 * then checks Store.myCall, Store.calls, Store.notice, notification lines, played tones and,
 * through reflection, CallEngine's private fields. Peers must exist before startSignedIn wherever
 * the app has to see them on its first load.
 */
package systems.quavovel.messenger

import android.media.AudioManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToneGenerator
import org.webrtc.PeerConnection
import systems.quavovel.messenger.call.CallActivity
import systems.quavovel.messenger.call.CallEngine
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.CallStage
import systems.quavovel.messenger.core.MessengerService
import systems.quavovel.messenger.core.Notifications.ID_CALL
import systems.quavovel.messenger.core.Prefs
import systems.quavovel.messenger.core.Store

class CallTest : AppTest() {
    /**
     * A getter, so it reads the address each test's fresh stub server was given.
     */
    private val base get() = Api.SERVER
    private lateinit var anna: Peer
    private lateinit var peter: Peer

    /** Анна signs in to the app; Пётр is her contact with a direct chat (its id returned). */
    private fun signInWithPeter(): Long {
        // The app user's Peer is only created here, not connected; one test connects it later as a
        // second device.
        anna = Peer(base, "anna", "Анна", "Петрова")
        // Connected, so incoming call and signalling events reach this peer's event list.
        peter = Peer(base, "petr").connect()
        // The contact is added before the app starts, so the first load already shows the tile.
        peter.call("POST", "/api/contacts", JSONObject().put("login", "anna"))
        startSignedIn()
        // The direct chat is created once the app is running, and its id is taken from the
        // response.
        return peter.call("POST", "/api/chats/direct", JSONObject().put("userId", anna.id)).getJSONObject("chat").getLong("chatId")
    }

    /** The next event of [type] for this peer, while the app runs. */
    private fun Peer.await(type: String): JSONObject {
        // 40 rounds of 250 ms give up to 10 s of host time.
        repeat(40) {
            // The matched event is removed, so the next await for the same type returns a later
            // one; events of other types stay queued.
            events.firstOrNull { it.optString("t") == type }?.let { events.remove(it); return it }
            host.settle(250)
        }
        // error throws, failing the test with the type and login.
        error("no «$type» for $login")
    }

    /** A description of the stand-in's SDP form (an m-line per kind, sending and receiving). */
    private fun Peer.describe(chat: Long, to: Long, type: String, kinds: List<String>) = send("sig") {
        // One m-line per kind, with mid set to its index, e.g. ["audio", "video"] gives mids 0 and
        // 1 and msids "<login> audio0" and "<login> video1".
        val lines = kinds.mapIndexed { i, k -> "m=$k 9 UDP/TLS/RTP/SAVPF 0\na=mid:$i\na=sendrecv\na=msid:$login $k$i" }
        put("chatId", chat); put("to", to)
        put("data", JSONObject().put("type", type).put("sdp", "v=0\n" + lines.joinToString("\n")))
    }

    /** Answers the app's next offer with the same kinds of media, or only [kinds]. */
    private fun Peer.answerOffer(vararg kinds: String) {
        // Fails the test unless the next signal is an offer.
        val offer = await("sig").also { assertEquals("offer", it.getJSONObject("data").getString("type")) }
        // Reads each m-line's kind: "m=audio 9 UDP/TLS/RTP/SAVPF 0" drops "m=" and keeps the text
        // before the first space, "audio".
        val offered = offer.getJSONObject("data").getString("sdp").lines().filter { it.startsWith("m=") }
            .map { it.substring(2).substringBefore(' ') }
        // The answer goes back to the offer's sender on the same chat; no kinds given means
        // mirroring what was offered.
        describe(offer.getLong("chatId"), offer.getLong("from"), "answer", kinds.toList().ifEmpty { offered })
        // Lets the app apply the answer before the caller checks anything.
        host.settle()
    }

    /** Анна calls Пётр from their chat with [button]; he accepts and answers the offer. Returns the chat id. */
    private fun peterAnswers(button: String): Long {
        val chat = signInWithPeter()
        host.tap("Пётр Иванов")
        host.tap(button)
        // The accept is only sent after the ring reaches the peer, so the call exists on the
        // server.
        peter.await("call.incoming")
        peter.send("call.accept") { put("chatId", chat) }
        peter.answerOffer()
        return chat
    }

    /**
     * Throws unless the service holds an engine, i.e. a call is running.
     */
    private fun talking() = MessengerService.engine!!.talking.value

    @Test
    fun audioCallFromAChat() {
        val chat = signInWithPeter()
        host.tap("Пётр Иванов")
        // Reset after opening the chat, so only tones caused by the call button count.
        ShadowToneGenerator.reset()
        host.tap("Аудиозвонок")
        assertTrue(host.screen().toString(), sees("Вызываю…"))
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        assertTrue(host.notificationLines().toString(), host.notificationLines().any { it.startsWith("#1 Пётр Иванов: Вызываю…") && "Hang Up" in it })
        // The audio button starts a call with video false.
        assertFalse(peter.await("call.incoming").getBoolean("video"))
        // Пётр declines: the call ends here too, with his reason.
        peter.send("call.decline") { put("chatId", chat) }
        host.settle()
        assertNull(Store.myCall.value)
        assertEquals("Собеседник отклонил звонок", Store.notice.value)
        assertTrue(sees("Собеседник отклонил звонок"))
    }

    @Test
    fun incomingCallAnsweredInTheApp() {
        val chat = signInWithPeter()
        ShadowToneGenerator.reset()
        peter.send("call.start") { put("chatId", chat); put("video", false) }
        host.settle()
        assertTrue(host.screen().toString(), sees("Входящий звонок") && sees("Пётр Иванов"))
        // The ringing notification carries both an answer and a decline action.
        assertTrue(host.notificationLines().toString(), host.notificationLines().any { it.startsWith("#2 Пётр Иванов") && "Answer" in it && "Decline" in it })
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        host.tap("Ответить")
        // Answering in the app removes the ringing notification.
        assertTrue(host.notifications.none { it.id == ID_CALL })
        // The peer waits for the peer list and then offers; the app has to reply with an answer.
        peter.await("call.peers")
        peter.describe(chat, anna.id, "offer", listOf("audio"))
        assertEquals("answer", peter.await("sig").getJSONObject("data").getString("type"))
        assertEquals(CallStage.ACTIVE, Store.myCall.value?.stage)
        assertTrue(talking())
        // The call timer uses the wall clock, so real time has to pass; the regex accepts 0:01 to
        // 0:09.
        host.settle(2500, sleep = 50) // the timer counts the wall clock
        assertTrue(host.screen().toString(), host.screen().any { it.matches(Regex("0:0[1-9]")) })
        // Пётр hangs up: the call screen closes, with his reason.
        peter.send("call.leave") { put("chatId", chat) }
        host.settle()
        assertNull(Store.myCall.value)
        assertTrue(host.screen().toString(), sees("Звонок завершён"))
    }

    @Test
    fun notificationActionsAnswerDeclineAndHangUp() {
        val chat = signInWithPeter()
        peter.send("call.start") { put("chatId", chat); put("video", false) }
        host.settle()
        host.press("Пётр Иванов", "Decline")
        assertNull(Store.myCall.value)
        // The declining side's reason reaches the caller unchanged.
        assertEquals("Собеседник отклонил звонок", peter.await("call.ended").getString("reason"))
        assertTrue(host.notifications.none { it.id == ID_CALL })

        peter.send("call.start") { put("chatId", chat); put("video", false) }
        host.settle()
        host.press("Пётр Иванов", "Answer")
        assertEquals(CallStage.ACTIVE, Store.myCall.value?.stage)
        // The peer list names only the app's user.
        assertEquals(listOf(anna.id), peter.await("call.peers").getJSONArray("peers").let { a -> List(a.length()) { a.getLong(it) } })
        // After answering, the ongoing-call notification offers the hang-up action.
        host.press("Идёт разговор", "Hang Up")
        assertNull(Store.myCall.value)
        assertEquals("Звонок завершён", peter.await("call.ended").getString("reason"))
    }

    @Test
    fun inAVideoCall() {
        peterAnswers("Видеозвонок")
        assertTrue(talking())
        val engine = MessengerService.engine!!
        host.tap("Выключить микрофон")
        assertTrue(Store.myCall.value!!.muted && sees("Включить микрофон"))
        host.tap("Выключить камеру")
        assertTrue(Store.myCall.value!!.cameraOff && !engine.localVideo.value!!.enabled())
        host.tap("Повернуть камеру")
        assertFalse(Store.myCall.value!!.frontCamera)
        // The server's ICE servers are the ones the engine connects with.
        val ice = engine.javaClass.getDeclaredField("iceServers").apply { isAccessible = true }.get(engine) as List<*>
        assertEquals(listOf("stun:127.0.0.1:3478"), ice.flatMap { (it as PeerConnection.IceServer).urls })
        host.tap("Завершить")
        assertNull(Store.myCall.value)
        assertEquals("Звонок завершён", peter.await("call.ended").getString("reason"))
        // Hanging up also closes the call activity.
        assertFalse(host.top is CallActivity)
    }

    @Test
    fun speakerInAnAudioCall() {
        signInWithPeter()
        host.tap("Пётр Иванов")
        host.tap("Аудиозвонок")
        val am = host.app.getSystemService(AudioManager::class.java)
        // The speakerphone getter is deprecated, hence the suppression; it starts off and the
        // button turns it on.
        @Suppress("DEPRECATION") assertFalse(am.isSpeakerphoneOn)
        host.tap("Громкая связь")
        @Suppress("DEPRECATION") assertTrue(Store.myCall.value!!.speaker && am.isSpeakerphoneOn)
    }

    @Test
    fun groupCall() {
        anna = Peer(base, "anna", "Анна", "Петрова")
        peter = Peer(base, "petr").connect()
        val olga = Peer(base, "olga", "Ольга", "Сидорова").connect()
        // A group created by a peer, with the app's user and a third member.
        val chat = peter.call("POST", "/api/groups", JSONObject().put("title", "Семья").put("userIds", JSONArray(listOf(anna.id, olga.id))))
            .getJSONObject("chat").getLong("chatId")
        startSignedIn()
        peter.send("call.start") { put("chatId", chat); put("video", true) }
        olga.await("call.incoming")
        olga.send("call.accept") { put("chatId", chat) }
        host.settle()
        // The notification id varies, so only its shape is matched.
        assertTrue(host.notificationLines().toString(), host.notificationLines().any { it.matches(Regex("#\\d+ Семья: Идёт звонок — можно подключиться")) })
        host.press("Идёт звонок — можно подключиться")
        host.tap("Подключиться к звонку")
        // Ольга's phone has no camera: she sends sound only.
        peter.answerOffer(); olga.answerOffer("audio")
        assertTrue(talking())
        assertTrue(host.screen().toString(), sees("Участников: 3"))
        val slots = MessengerService.engine!!.remoteVideo
        assertEquals(setOf(peter.id), slots.value.keys)
        peter.send("call.leave") { put("chatId", chat) }
        host.settle()
        assertTrue(host.screen().toString(), sees("Участников: 2"))
        // Leaving removes that peer's video slot.
        assertTrue(slots.value.isEmpty())
    }

    @Test
    fun watchdogEndsACallWhoseMediaNeverConnects() {
        val chat = peterAnswers("Аудиозвонок")
        // Once media is connected, 31 s of host time does not end the call.
        host.settle(31_000)
        assertEquals(CallStage.ACTIVE, Store.myCall.value?.stage)
        host.tap("Завершить")

        host.tap("Аудиозвонок")
        peter.await("call.incoming")
        peter.send("call.accept") { put("chatId", chat) }
        // The offer is taken but never answered, so media never connects and, after 31 s, the call
        // ends with its own notice.
        peter.await("sig") // the offer, never answered
        host.settle(31_000)
        assertNull(Store.myCall.value)
        assertTrue(host.screen().toString(), sees("Связь не установилась"))
        assertEquals("Звонок завершён", peter.await("call.ended").getString("reason"))
    }

    @Test
    fun storeRingsForOneCallAtATimeAndStopsWhenAnsweredElsewhere() {
        val chat = signInWithPeter()
        val olga = Peer(base, "olga", "Ольга", "Сидорова").connect()
        val olgaChat = olga.call("POST", "/api/chats/direct", JSONObject().put("userId", anna.id)).getJSONObject("chat").getLong("chatId")
        olga.send("call.start") { put("chatId", olgaChat); put("video", false) }
        host.settle()
        // The first call is answered, so the second has to arrive during a running call.
        host.tap("Ответить")
        // A second call while talking does not ring, and its end leaves the running call alone.
        peter.send("call.start") { put("chatId", chat); put("video", false) }
        host.settle()
        assertEquals(olgaChat, Store.myCall.value?.chatId)
        assertTrue(host.notifications.none { it.id == ID_CALL })
        // Store keeps tracking both calls, although only one is the device's own.
        assertEquals(setOf(chat, olgaChat), Store.calls.value.keys)
        peter.send("call.leave") { put("chatId", chat) }
        host.settle()
        assertEquals(CallStage.ACTIVE, Store.myCall.value?.stage)
        assertEquals(setOf(olgaChat), Store.calls.value.keys)
        host.tap("Завершить")
        // Answered on Анна's other phone: this one stops ringing.
        anna.connect()
        peter.send("call.start") { put("chatId", chat); put("video", false) }
        host.settle()
        assertEquals(CallStage.INCOMING, Store.myCall.value?.stage)
        anna.send("call.accept") { put("chatId", chat) }
        host.settle()
        assertNull(Store.myCall.value)
        assertTrue(host.notifications.none { it.id == ID_CALL })
        assertFalse(sees("Входящий звонок"))
    }

    @Test
    fun engineQueuesCandidatesUntilTheRemoteDescriptionAndTakesAnswersOnlyToItsOffers() {
        // The engine is built directly, without the service, after Store.init.
        Store.init(host.app)
        val engine = CallEngine(host.app)
        val sent = mutableListOf<Pair<Long, String>>()
        // Every outgoing signal is recorded as the pair (recipient, type).
        engine.sendSignal = { to, data -> sent += to to data.getString("type") }
        engine.start(1, false, false)
        val peers = engine.javaClass.getDeclaredField("peers").apply { isAccessible = true }.get(engine) as Map<*, *>
        // Reads a peer's private ICE queue; null means the engine has no entry for that id.
        fun pending(id: Long) = peers[id]?.let { p -> p.javaClass.getDeclaredField("pendingIce").apply { isAccessible = true }.get(p) as List<*> }?.size
        // Each signal carries both SDP and candidate fields; its type decides which the engine
        // uses.
        fun signal(from: Long, type: String) = engine.onSignal(from, JSONObject().put("type", type)
            .put("sdp", "v=0\nm=audio 9 UDP/TLS/RTP/SAVPF 0\na=mid:0\na=sendrecv\na=msid:p a0")
            .put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0))
        // An offerer: a candidate ahead of the answer waits for it.
        engine.connectTo(listOf(Prefs.meId, 5))
        // Only peer 5 gets signals (the offer, then a candidate), none go to the device's own id.
        assertEquals(listOf(5L to "offer", 5L to "ice"), sent)
        signal(5, "ice")
        assertEquals(1, pending(5))
        signal(5, "answer")
        assertEquals(0, pending(5))
        assertTrue(engine.talking.value)
        // An answerer: a candidate ahead of the offer waits for it too.
        signal(7, "ice")
        assertEquals(1, pending(7))
        signal(7, "offer")
        assertEquals(0, pending(7))
        // The third signal sent is the answer to peer 7's offer.
        assertEquals(7L to "answer", sent[2])
        // An answer from one never offered to is dropped.
        signal(9, "answer")
        // No peer entry is created for an unsolicited answer.
        assertNull(pending(9))
        // A failed connection restarts ICE with a new offer, twice; the third failure gives the peer up.
        val unreachable = mutableListOf<Long>()
        engine.onUnreachable = { unreachable += it }
        // Reaches the private PeerConnection and its observer to fake ICE state changes.
        val pc = peers[5L]!!.let { p -> p.javaClass.getDeclaredField("pc").apply { isAccessible = true }.get(p) as PeerConnection }
        val observer = pc.javaClass.getDeclaredField("observer").apply { isAccessible = true }.get(pc) as PeerConnection.Observer
        repeat(3) { observer.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED) }
        // Three offers in all: the first one plus two ICE restarts.
        assertEquals(3, sent.count { it == 5L to "offer" })
        // The third failure reports peer 5 as unreachable exactly once.
        assertEquals(listOf(5L), unreachable)
        // Releases the engine built for this test.
        engine.release()
    }
}
