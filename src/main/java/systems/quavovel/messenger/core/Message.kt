/*
 * Parses a chat message from JSON; parsing never sets pending, so it stays false.
 */
package systems.quavovel.messenger.core

import org.json.JSONObject

data class Message(
    val id: Long,
    val chatId: Long,
    val senderId: Long?,
    val kind: String,
    val text: String,
    val createdAt: Long,
    val pending: Boolean = false,
) {
    companion object {
        /**
         * id and chatId are required; a missing kind defaults to "text" and a missing createdAt to
         * 0.
         */
        fun from(o: JSONObject) = Message(
            id = o.getLong("id"),
            chatId = o.getLong("chatId"),
            senderId = if (o.isNull("senderId")) null else o.getLong("senderId"),
            kind = o.optString("kind", "text"),
            text = o.optString("text"),
            createdAt = o.optLong("createdAt"),
        )
    }
}
