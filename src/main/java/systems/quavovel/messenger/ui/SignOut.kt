/*
 * Logs out on Dispatchers.IO, then clears Store, stops MessengerService and calls onSignOut, in
 * that order.
 */
package systems.quavovel.messenger.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.quavovel.messenger.core.MessengerService
import systems.quavovel.messenger.core.Store

suspend fun signOut(
    context: Context,
    onSignOut: () -> Unit,
) {
    // logoutRequest returns a Result, so a failed logout does not stop the local sign-out steps.
    withContext(Dispatchers.IO) { logoutRequest() }
    Store.signedOut()
    MessengerService.stop(context)
    onSignOut()
}
