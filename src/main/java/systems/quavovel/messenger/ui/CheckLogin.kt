/*
 * Passes the login field's current value to Api.checkLogin and returns its pair unchanged.
 */
package systems.quavovel.messenger.ui

import androidx.compose.runtime.MutableState
import systems.quavovel.messenger.core.Api

suspend fun checkLogin(login: MutableState<String>): Pair<Boolean, String?> {
    return Api.checkLogin(login.value)
}
