/*
 * Builds a chat card from JSON, giving absent fields default values, and derives up to two
 * uppercase initials from the title.
 */
package systems.quavovel.messenger.core

import org.json.JSONObject

/** Chat card with title, avatar, color and members, parsed from JSON. */
data class ChatCard(
    val group: Boolean,
    val chatId: Long,
    val peerId: Long?,
    val title: String,
    val avatar: String?,
    val color: Int,
    val members: List<User>,
) {
    /**
     * Takes the first letter of each of the first two space-separated words: "ada lovelace" gives
     * "AL", and a blank title gives "?".
     */
    val initials: String get() {
        val parts = title.trim().split(" ").filter { it.isNotBlank() }
        val a = parts.getOrNull(0)?.firstOrNull()?.uppercaseChar()
        val b = parts.getOrNull(1)?.firstOrNull()?.uppercaseChar()
        return listOfNotNull(a, b).joinToString("").ifBlank { "?" }
    }

    companion object {
        /**
         * chatId must be present, or getLong throws; a blank or literal "null" avatar becomes
         * null, and missing members become an empty list.
         */
        fun from(o: JSONObject) = ChatCard(
            group = o.optString("kind") == "group",
            chatId = o.getLong("chatId"),
            peerId = if (o.isNull("peerId")) null else o.getLong("peerId"),
            title = o.optString("title"),
            avatar = o.optString("avatar").takeIf { it.isNotBlank() && it != "null" },
            color = o.optInt("color"),
            members = o.optJSONArray("members")?.let { a ->
                List(a.length()) { User.from(a.getJSONObject(it)) }
            } ?: emptyList()
        )
    }
}
