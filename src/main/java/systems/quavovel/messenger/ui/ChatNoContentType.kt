package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Message

/**
 * Every message gets a null content type, so all rows share one.
 */
internal object ChatNoContentType : (Message) -> Any? {
    override fun invoke(item: Message): Any? = null
}
