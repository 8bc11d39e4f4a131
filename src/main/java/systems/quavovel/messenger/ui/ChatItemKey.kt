package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Message

/**
 * Turns an index into that message's key; the index must be in range.
 */
internal class ChatItemKey(
    private val key: (Message) -> Any,
    private val items: List<Message>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
