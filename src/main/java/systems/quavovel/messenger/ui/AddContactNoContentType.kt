package systems.quavovel.messenger.ui

/**
 * Every search result gets a null content type, so all rows share one.
 */
internal object AddContactNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
