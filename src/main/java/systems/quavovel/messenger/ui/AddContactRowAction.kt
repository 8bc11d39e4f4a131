/*
 * Wraps one user's add action as a no-argument click handler. It holds the coroutine scope and the
 * shared adding, error and added states, and passes all of them with the user to addPerson on each
 * invocation.
 */
package systems.quavovel.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import systems.quavovel.messenger.core.User

// ── Row ───────────────────────────────────────────────────────────────────────
internal class AddContactRowAction(
    private val person: User,
    private val scope: CoroutineScope,
    private val adding: MutableState<Long?>,
    private val error: MutableState<String?>,
    private val added: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        addPerson(scope, adding, error, added, person)
    }
}
