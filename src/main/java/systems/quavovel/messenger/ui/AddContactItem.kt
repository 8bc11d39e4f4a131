/*
 * Renders one add-contact row. It reads the user and contact flag at index, works out the added
 * and in-progress states from shared state, and hands PersonRow a click action.
 */
package systems.quavovel.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import systems.quavovel.messenger.core.User

@Composable
internal fun AddContactItem(
    itemScope: LazyItemScope,
    items: List<Pair<User, Boolean>>,
    index: Int,
    scope: CoroutineScope,
    added: MutableState<Set<Long>>,
    adding: MutableState<Long?>,
    error: MutableState<String?>,
) {
    val (p, isContact) = items[index]
    // A user counts as added if the list already marks them as a contact or their id is in the
    // shared added set.
    val isAdded = isContact || added.value.contains(p.id)
    val isAddingMe = adding.value == p.id
    // The action is kept across recompositions and rebuilt only when scope or user changes, not
    // when the state holders change.
    val onAdd = remember(scope, p) { AddContactRowAction(p, scope, adding, error, added) }
    PersonRow(
        user = p,
        isAlreadyAdded = isAdded,
        isAdding = isAddingMe,
        onAdd = onAdd
    )
}
