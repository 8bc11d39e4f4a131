package systems.quavovel.messenger.ui

/**
 * Returns null for every item, whatever is passed in.
 */
internal object AddContactNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
