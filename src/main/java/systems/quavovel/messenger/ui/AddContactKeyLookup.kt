/*
 * Turns a key function on user and contact-flag pairs into a non-null lookup by list index.
 */
package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.User

internal class AddContactKeyLookup(
    private val key: (Pair<User, Boolean>) -> Any,
    private val items: List<Pair<User, Boolean>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
