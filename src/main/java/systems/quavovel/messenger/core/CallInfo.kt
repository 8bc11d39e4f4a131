/*
 * Data holder for a call: chat id, video flag, starter, and joined and ringing id sets.
 */
package systems.quavovel.messenger.core

data class CallInfo(
    val chatId: Long,
    val video: Boolean,
    val startedBy: Long,
    val joined: Set<Long>,
    val ringing: Set<Long>,
)
