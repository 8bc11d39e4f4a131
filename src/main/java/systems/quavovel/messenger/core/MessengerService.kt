package systems.quavovel.messenger.core

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import systems.quavovel.messenger.call.CallActivity
import systems.quavovel.messenger.call.CallEngine
import systems.quavovel.messenger.call.IncomingCallActivity
import systems.quavovel.messenger.call.Ringer

/**
 * Foreground-служба приложения: держит подключение к серверу через [Store], показывает
 * уведомления о сообщениях и ведёт звонки.
 */
class MessengerService : Service(), Store.Hooks {

    companion object {
        const val ACTION_START = "systems.quavovel.messenger.START"
        const val ACTION_STOP = "systems.quavovel.messenger.STOP"
        private const val TAG = "Мессенджер/служба"

        /** Медиаслой звонков — один на процесс. */
        var engine: CallEngine? = null
            private set

        fun start(context: Context) {
            // Without a saved token, the service is never started.
            if (Prefs.token.isNullOrBlank()) return
            val intent = Intent(context, MessengerService::class.java).setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.startService(Intent(context, MessengerService::class.java).setAction(ACTION_STOP))
        }
    }

    private var started = false
    private lateinit var ringer: Ringer

    /** Подготовка медиаслоя (ICE-серверы и старт [CallEngine]); сигналы и подключение ждут её завершения. */
    private var mediaReady: Job? = null

    /** Через 30 с после начала разговора проверяет, что связь установилась; иначе кладёт трубку. */
    private var watchdog: Job? = null

    override fun onCreate() {
        super.onCreate()
        Store.init(applicationContext)
        Notifications.createChannels(this)
        ringer = Ringer(this)
        engine = CallEngine(this).apply {
            // With no current call there is no chatId to address, so the signal is dropped.
            sendSignal = { to, payload ->
                val call = Store.myCall.value
                if (call != null) {
                    Store.send("sig") {
                        put("chatId", call.chatId)
                        put("to", to)
                        put("data", payload)
                    }
                }
            }
            // Собеседник так и не подключился: в группе убираем его слот, в разговоре 1-на-1 кладём трубку.
            onUnreachable = { onPeerUnreachable(it) }
        }
        Store.hooks = this
        watchNetwork()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            return START_NOT_STICKY
        }
        // startForeground runs only on the first start command. Later commands just ask Store to
        // connect again.
        if (!started) {
            started = true
            goForeground(Notifications.connection(this, Store.connected.value))
        }
        Store.connect()
        // If the system kills the process, it recreates the service.
        return START_STICKY
    }

    /**
     * Приложение смахнули из списка задач: если есть сохранённый сеанс, запускаем службу заново.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!Prefs.token.isNullOrBlank()) start(this)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Unregistering a callback that was never registered throws, and registration in
        // watchNetwork may have failed silently, so this call is wrapped too.
        networkCallback?.let { callback ->
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback) }
        }
        ringer.stop()
        releaseWakeLock()
        engine?.release()
        // The engine is shared through the companion, so it is cleared to keep the released
        // instance out of reach.
        engine = null
        Store.hooks = null
        super.onDestroy()
    }

    private fun shutdown() {
        Store.disconnect()
        // STOP_FOREGROUND_REMOVE also removes the ID_CONNECTION notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Переводит службу в foreground-режим (уведомление ID_CONNECTION); для звонка добавляет типы микрофона и камеры.
     *  Если система отказала в нужном типе, пробуем запуститься без указания типа. */
    private fun goForeground(notification: Notification, withMedia: Boolean = false) {
        val type = if (withMedia) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        }
        runCatching {
            // The overload with a service type exists only from API 29 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(Notifications.ID_CONNECTION, notification, type)
            } else {
                startForeground(Notifications.ID_CONNECTION, notification)
            }
        }.onFailure { e ->
            Log.w(TAG, "не удалось перевести службу в нужный режим: ${e.message}")
            // This is the last attempt. If it also fails, the error is swallowed and the service
            // stays in its current mode.
            runCatching { startForeground(Notifications.ID_CONNECTION, notification) }
        }
    }

    // --- появление сети ----------------------------------------------------------

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun watchNetwork() {
        // Without ConnectivityManager, reconnects do not follow network changes.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Store.kickConnection()
            }
        }
        networkCallback = callback
        runCatching { cm.registerNetworkCallback(request, callback) }
    }

    // --- Store.Hooks -------------------------------------------------------------

    override fun onConnectionChanged(connected: Boolean) {
        // During a call, the ID_CONNECTION notification shows the call, so a connection update must
        // not overwrite it. Before the first start command, the service is not in the foreground yet.
        if (Store.myCall.value != null || !started) return
        runCatching {
            NotificationManagerCompat.from(this).notify(Notifications.ID_CONNECTION, Notifications.connection(this, connected))
        }
    }

    override fun onIncomingCall(call: MyCall) {
        acquireWakeLock()
        ringer.startIncoming()
        runCatching {
            NotificationManagerCompat.from(this)
                .notify(Notifications.ID_CALL, Notifications.incomingCall(this, call))
        }
        // Кроме полноэкранного уведомления пробуем сразу открыть экран входящего вызова.
        runCatching {
            startActivity(Intent(this, IncomingCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }

    override fun onCallStarting(call: MyCall) {
        acquireWakeLock()
        // While dialling out, the outgoing tone plays. When accepting, the incoming ring is
        // stopped.
        if (call.stage == CallStage.CALLING) ringer.startOutgoing() else ringer.stop()
        prepareMedia(call)
        goForeground(Notifications.ongoingCall(this, call), true)
        // ID_CALL is the incoming-call notification. It is no longer needed once the call is
        // starting.
        runCatching { NotificationManagerCompat.from(this).cancel(Notifications.ID_CALL) }
        runCatching {
            startActivity(Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun prepareMedia(call: MyCall) {
        val engine = engine ?: return
        if (mediaReady?.isActive == true) return // уже поднимаем — повторный вызов не пересоздаёт сессию
        mediaReady = Store.scope.launch {
            withContext(Dispatchers.IO) { engine.loadIceServers() }
            // Video calls always use the speaker, whatever the speaker flag says.
            engine.start(call.chatId, call.video, call.speaker || call.video)
        }
    }

    override fun onCallAccepted(chatId: Long, peers: List<Long>, video: Boolean) {
        ringer.stop()
        val call = Store.myCall.value
        if (call != null) {
            // The copy only changes what the notification shows. The call held in Store keeps its
            // own stage.
            goForeground(Notifications.ongoingCall(this, call.copy(stage = CallStage.ACTIVE)), true)
        }
        Store.scope.launch {
            // Подключаемся только после того, как медиаслой поднят.
            mediaReady?.join()
            engine?.connectTo(peers)
        }
        armConnectWatchdog()
    }

    override fun onPeerJoined(chatId: Long, userId: Long) {
        ringer.stop() // собеседник подключился — гудки больше не нужны
        engine?.peerJoined(userId)
        armConnectWatchdog()
    }

    /** См. [watchdog]. Дёргается и на подключении, и на каждом присоединении — но поднимает
     *  только один экземпляр, чтобы повторные вызовы не множили его. */
    private fun armConnectWatchdog() {
        if (watchdog?.isActive == true) return
        watchdog = Store.scope.launch {
            // 30_000 ms = 30 s from the first arm. Later calls while it is pending do not restart
            // the countdown.
            delay(30_000)
            val call = Store.myCall.value ?: return@launch
            // The check covers only a call that is already active. A call still ringing or
            // dialling is not hung up by this timer.
            if (call.stage != CallStage.ACTIVE) return@launch
            // If the engine reports talking, media has connected and the call stays up.
            if (engine?.talking?.value == true) return@launch
            Store.notice("Связь не установилась. Проверьте интернет у себя и у собеседника")
            Store.hangUp()
        }
    }

    override fun onPeerLeft(chatId: Long, userId: Long) {
        engine?.peerLeft(userId)
    }

    private fun onPeerUnreachable(userId: Long) {
        val call = Store.myCall.value ?: return
        if (call.group) {
            // В группе недоступный собеседник не обрывает разговор — просто убираем его слот.
            engine?.peerLeft(userId)
            Store.notice("С одним из собеседников связь не установилась")
        } else {
            Store.notice("Связь не установилась. Проверьте интернет у себя и у собеседника")
            Store.hangUp()
        }
    }

    override fun onSignal(chatId: Long, from: Long, data: JSONObject) {
        // Signals for a chat other than the current call are dropped.
        if (Store.myCall.value?.chatId != chatId) return
        Store.scope.launch {
            mediaReady?.join() // сессия может ещё подниматься, когда пришёл первый сигнал
            engine?.onSignal(from, data)
        }
    }

    override fun onCallEnded(chatId: Long, reason: String) {
        val call = Store.myCall.value
        // An end event for another chat is ignored. When there is no current call, cleanup still
        // runs so the ringer, wake lock and engine are always reset.
        if (call != null && call.chatId != chatId) return
        ringer.stop()
        ringer.playHangUp()
        // The pending media setup is cancelled before the engine stops, so a late engine.start
        // cannot bring the session back after hang-up.
        mediaReady?.cancel()
        mediaReady = null
        watchdog?.cancel()
        watchdog = null
        engine?.stop()
        releaseWakeLock()
        runCatching { NotificationManagerCompat.from(this).cancel(Notifications.ID_CALL) }
        // This puts the connection notification back under the same ID_CONNECTION, replacing the call
        // notification.
        if (started) goForeground(Notifications.connection(this, Store.connected.value))
        if (reason.isNotBlank()) Store.notice(reason)
    }

    override fun onGroupCallStarted(chatId: Long, title: String) {
        if (Store.myCall.value != null) return // уже сами в разговоре — не трогаем
        // Id 0 and a null sender mark this as a placeholder, not a stored message. No chat is passed:
        // with a group chat the title would read "<group>: <group>".
        val stub = Message(0, chatId, null, "call", "Идёт звонок — можно подключиться", System.currentTimeMillis())
        Notifications.showMessage(this, stub, null, title)
    }

    override fun onNewMessage(message: Message, chat: ChatCard?) {
        // The name is taken from the first source that has one: contacts, chat members, chat
        // title, then a fixed fallback text.
        val senderName = Store.people.value.find { it.id == message.senderId }?.fullName
            ?: chat?.members?.find { it.id == message.senderId }?.fullName
            ?: chat?.title
            ?: "Новое сообщение"
        if (Store.myCall.value != null) return // во время разговора уведомления о сообщениях не показываем
        Notifications.showMessage(this, message, chat, senderName)
    }

    // --- пробуждение экрана для звонка -------------------------------------------

    private var wakeLock: PowerManager.WakeLock? = null

    private fun acquireWakeLock() {
        // If a lock is already held, it is reused, so repeated calls never stack locks.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "Мессенджер:звонок"
        )
        runCatching { wakeLock?.acquire(3_600_000) } // не дольше часа
    }

    private fun releaseWakeLock() {
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
