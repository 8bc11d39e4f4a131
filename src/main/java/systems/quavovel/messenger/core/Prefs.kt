/*
 * Stores the session token, own user id, cached profile JSON and the batteryAsked flag in one
 * private preferences file. Every write uses apply, which returns before the data reaches disk.
 */
package systems.quavovel.messenger.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Простое хранилище настроек и сессии на SharedPreferences.
 */
object Prefs {
    /**
     * init must run before any property is used; until then sp is unset and every access throws.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.getSharedPreferences("messenger", Context.MODE_PRIVATE)
    }

    var token: String?
        get() = sp.getString("token", null)
        set(value) = sp.edit().apply { if (value == null) remove("token") else putString("token", value) }.apply()

    /**
     * Reads 0 when no id has been stored.
     */
    var meId: Long
        get() = sp.getLong("meId", 0L)
        set(value) = sp.edit().putLong("meId", value).apply()

    // Профиль аккаунта в JSON.
    var meJson: String?
        get() = sp.getString("meJson", null)
        set(value) = sp.edit().apply { if (value == null) remove("meJson") else putString("meJson", value) }.apply()

    var batteryAsked: Boolean
        get() = sp.getBoolean("batteryAsked", false)
        set(value) = sp.edit().putBoolean("batteryAsked", value).apply()

    fun clear() = sp.edit().clear().apply()
}
