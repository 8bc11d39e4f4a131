/*
 * Models one row of the chat list, built from JSON by from() and read through the derived key and
 * initials. from() sets the group flag only when "kind" is "group", drops an avatar that is blank
 * or the literal text "null", and marks the row unread for any positive count.
 */
package systems.quavovel.messenger.core

import org.json.JSONException
import org.json.JSONObject

/** Плитка списка чатов. */
data class Tile(
    val group: Boolean,
    val chatId: Long?,
    val peerId: Long?,
    val title: String,
    val subtitle: String,
    val avatar: String?,
    val color: Int,
    val lastText: String,
    val lastAt: Long,
    val unread: Boolean,
) {
    /** Ключ плитки: `g|d:<chatId>:<peerId>`, отсутствующий id — 0. */
    val key: String
        get() = "${if (group) "g" else "d"}:${chatId ?: 0}:${peerId ?: 0}"

    /**
     * Takes the first letter of each of the first two space-separated words, uppercased; "anna lee
     * smith" gives "AL", and a blank title gives "?".
     */
    val initials: String
        get() = title.trim().split(" ").filter(String::isNotBlank)
            .let { parts ->
                listOfNotNull(parts.getOrNull(0)?.firstOrNull()?.uppercaseChar(),
                    parts.getOrNull(1)?.firstOrNull()?.uppercaseChar())
                    .joinToString("").ifBlank { "?" }
            }

    companion object {
        /**
         * A missing or null chatId or peerId becomes null; getLong throws JSONException only when
         * one is present but not a number, while the other fields fall back to empty text or zero.
         */
        @Throws(JSONException::class)
        fun from(o: JSONObject) = Tile(
            group = o.optString("kind") == "group",
            chatId = if (o.isNull("chatId")) null else o.getLong("chatId"),
            peerId = if (o.isNull("peerId")) null else o.getLong("peerId"),
            title = o.optString("title"),
            subtitle = o.optString("subtitle"),
            avatar = o.optString("avatar").takeIf { it.isNotBlank() && it != "null" },
            color = o.optInt("color"),
            lastText = o.optString("lastText"),
            lastAt = o.optLong("lastAt"),
            unread = o.optInt("unread") > 0,
        )
    }
}
