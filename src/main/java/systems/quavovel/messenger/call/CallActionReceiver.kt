package systems.quavovel.messenger.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import systems.quavovel.messenger.core.Store

/**
 * Кнопки звонка в уведомлениях (Notifications): ответить, отклонить, положить трубку. После ответа
 * экран звонка открывает служба (onCallStarting).
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "systems.quavovel.messenger.ANSWER" -> Store.acceptCall()
            "systems.quavovel.messenger.DECLINE" -> Store.declineCall()
            "systems.quavovel.messenger.HANG_UP" -> Store.hangUp()
        }
    }
}
