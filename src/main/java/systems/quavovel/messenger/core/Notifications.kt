/*
 * Builds the app's notifications and registers the three channels they post to. On Android 8 and
 * later, createChannels must run before anything is posted, because each builder names its channel
 * with one of the CHANNEL_ constants. connection, incomingCall and ongoingCall only return a
 * Notification for the caller to post. showMessage and cancelMessages post and remove message
 * notifications themselves, using the chat id as tag with ID_MESSAGE_BASE. Every PendingIntent
 * here is created with pendingFlags.
 */
package systems.quavovel.messenger.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

import systems.quavovel.messenger.MainActivity
import systems.quavovel.messenger.R
import systems.quavovel.messenger.call.CallActionReceiver
import systems.quavovel.messenger.call.CallActivity
import systems.quavovel.messenger.call.IncomingCallActivity

/**
 * Каналы и билдеры уведомлений. Три канала:
 *
 *  - `connection` (IMPORTANCE_MIN) — тихая постоянная плашка в шторке.
 *  - `calls`      (IMPORTANCE_HIGH) — heads-up входящий звонок через fullscreen intent
 *    и текущий звонок.
 *  - `messages`   (IMPORTANCE_HIGH) — новые сообщения.
 */
object Notifications {

    const val CHANNEL_CONNECTION = "connection"
    const val CHANNEL_CALLS = "calls"
    const val CHANNEL_MESSAGES = "messages"

    const val ID_CONNECTION = 1
    const val ID_CALL = 2
    /**
     * This is one fixed id shared by all message notifications, and the chat-id tag tells them
     * apart: chats 5 and 6 get tags "5" and "6" under the same id, so both stay visible.
     */
    const val ID_MESSAGE_BASE = 1000

    fun createChannels(context: Context) {
        // Channels exist only from Android 8 (API 26). On older versions there is nothing to
        // create, and the priority set in each builder takes the place of channel importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)

        // Once a channel exists, calling createNotificationChannel again with the same id does not
        // change its importance, sound or vibration; only its name and description update.
        NotificationChannel(
            CHANNEL_CONNECTION,
            context.getString(R.string.channel_connection),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Приложение остаётся на связи, чтобы звонки доходили сразу"
            setShowBadge(false)
        }.let(nm::createNotificationChannel)

        NotificationChannel(
            CHANNEL_CALLS,
            context.getString(R.string.channel_calls),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Входящие звонки"
            setShowBadge(true)
            // Public lock-screen visibility lets the caller's name show in full while the device
            // is locked.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Канал звонков сам не звучит и не вибрирует.
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
        }.let(nm::createNotificationChannel)

        NotificationChannel(
            CHANNEL_MESSAGES,
            context.getString(R.string.channel_messages),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Новые сообщения"
            // Message notifications use the system default notification sound, with notification
            // usage so it plays on the notification volume.
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }.let(nm::createNotificationChannel)
    }

    /**
     * Постоянная плашка связи.
     * @param connected  true — связь есть («на связи», звонки придут сразу);
     *                   false — связь восстанавливается. Переключает тексты.
     */
    fun connection(context: Context, connected: Boolean): Notification {
        // Tapping the banner only opens the main screen; NEW_TASK is set because the activity is
        // started from outside any existing task.
        val openApp = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            pendingFlags()
        )
        return NotificationCompat.Builder(context, CHANNEL_CONNECTION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(
                if (connected) "Мессенджер на связи" else "Мессенджер: восстанавливаю связь"
            )
            .setContentText(
                if (connected) "Звонки и сообщения придут сразу" else "Проверяю интернет"
            )
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openApp)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .build()
    }

    /**
     * Уведомление входящего звонка со всеми способами выйти из лок-скрина:
     *  — fullscreen intent на экран ответа (IncomingCallActivity)
     *  — «Поднять трубку» / «Отклонить» прямо из шторки
     */
    fun incomingCall(context: Context, call: MyCall): Notification {
        // Request codes 10 to 14 keep the call PendingIntents separate from each other. CLEAR_TOP
        // reuses an IncomingCallActivity already on top of the task instead of stacking a second
        // one.
        val openScreen = PendingIntent.getActivity(
            context, 10,
            Intent(context, IncomingCallActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ),
            pendingFlags()
        )
        // Answer and decline go to the same receiver, and the action string is the only thing that
        // distinguishes the two taps; neither intent carries the call itself.
        val answer = PendingIntent.getBroadcast(
            context, 11,
            Intent(context, CallActionReceiver::class.java)
                .setAction("systems.quavovel.messenger.ANSWER"),
            pendingFlags()
        )
        val decline = PendingIntent.getBroadcast(
            context, 12,
            Intent(context, CallActionReceiver::class.java)
                .setAction("systems.quavovel.messenger.DECLINE"),
            pendingFlags()
        )

        // CallStyle needs a Person with a name; marking it important asks the system to rank this
        // caller high.
        val caller = Person.Builder()
            .setName(call.title)
            .setImportant(true)
            .build()

        val kind = if (call.video) "Видеозвонок" else "Звонок"

        // PRIORITY_MAX together with the full-screen intent (highPriority true) lets the system
        // open IncomingCallActivity directly when the device is locked, and show a heads-up
        // otherwise. Ongoing with no auto-cancel keeps the notification up until code cancels it.
        return NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(call.title)
            .setContentText(kind)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(openScreen, true)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
            .addPerson(caller)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setColorized(true)
            .build()
    }

    /** Текущий звонок в шторке: вернуться в приложение + повесить трубку. */
    fun ongoingCall(context: Context, call: MyCall): Notification {
        val openScreen = PendingIntent.getActivity(
            context, 13,
            Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            pendingFlags()
        )
        val hangUp = PendingIntent.getBroadcast(
            context, 14,
            Intent(context, CallActionReceiver::class.java)
                .setAction("systems.quavovel.messenger.HANG_UP"),
            pendingFlags()
        )

        val caller = Person.Builder().setName(call.title).setImportant(true).build()
        // Only the CALLING stage gets the dialing text; every other CallStage value shows the
        // conversation text.
        val statusText = when (call.stage) {
            CallStage.CALLING -> "Вызываю…"
            else -> "Идёт разговор"
        }

        // The chronometer runs only in the ACTIVE stage and counts up from setWhen. A startedAt of
        // 0 means no start time, so the clock starts from now; a startedAt 90 seconds ago shows
        // 1:30.
        return NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(call.title)
            .setContentText(statusText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setUsesChronometer(call.stage == CallStage.ACTIVE)
            .setWhen(if (call.startedAt > 0) call.startedAt else System.currentTimeMillis())
            .setContentIntent(openScreen)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangUp))
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setColorized(true)
            .build()
    }

    /**
     * Уведомление о новом сообщении. Тап открывает MainActivity с extra "openChat"
     * (id чата). Id стабилен от chatId, так что несколько сообщений подряд
     * из одного чата сворачиваются в одно.
     */
    fun showMessage(context: Context, message: Message,
                    chat: ChatCard?, senderName: String) {
        // Если уведомления запрещены — молча ничего не делаем.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

        // The request code is the chat id narrowed to Int. Extras are ignored when PendingIntents
        // are matched, so a different code per chat stops FLAG_UPDATE_CURRENT from overwriting one
        // chat's openChat extra with another chat's id.
        val openChat = PendingIntent.getActivity(
            context, message.chatId.toInt(),
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("openChat", message.chatId),
            pendingFlags()
        )
        // Group chats put the chat title first: group "Team" with sender "Ann" gives "Team: Ann".
        // A null chat or a one-to-one chat gives just "Ann".
        val title = if (chat?.group == true) "${chat.title}: $senderName" else senderName
        val notif = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openChat)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .build()
        // Any exception thrown while posting is swallowed, so showMessage never fails its caller.
        runCatching {
            // Tagged with the chat id under ID_MESSAGE_BASE, clear of ID_CONNECTION and ID_CALL:
            // one notification per chat, which only that chat's next message replaces.
            NotificationManagerCompat.from(context)
                .notify(message.chatId.toString(), ID_MESSAGE_BASE, notif)
        }
    }

    /** Сбросить уведомление по чату. */
    fun cancelMessages(context: Context, chatId: Long) {
        runCatching {
            // This must use the same tag and id as showMessage, or it cancels a different
            // notification.
            NotificationManagerCompat.from(context)
                .cancel(chatId.toString(), ID_MESSAGE_BASE)
        }
    }

    /**
     * FLAG_IMMUTABLE states mutability, which Android 12 and later require. FLAG_UPDATE_CURRENT
     * keeps a matching existing PendingIntent but replaces its extras with the new intent's.
     */
    private fun pendingFlags() =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
}
