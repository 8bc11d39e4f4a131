package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Message

/**
 * Turns an index into that message's content type; the index must be in range.
 */
internal class ChatItemContentType(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
