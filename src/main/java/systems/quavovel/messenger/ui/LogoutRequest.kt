/*
 * Calls Api.logout, wrapping any thrown exception in a failed Result.
 */
package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Api

suspend fun logoutRequest(): Result<Unit> {
    return runCatching { Api.logout() }
}
