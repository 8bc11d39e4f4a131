package systems.quavovel.messenger.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Поднимает фоновую службу после перезагрузки телефона, если пользователь вошёл. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Prefs is initialised before the token check, since this receiver may run first in the
        // process.
        Prefs.init(context)
        if (!Prefs.token.isNullOrBlank()) MessengerService.start(context)
    }
}
