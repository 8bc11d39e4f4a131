/*
 * Removes the avatar on Dispatchers.IO, then reloads Store and sets a message, or sets an error.
 */
package systems.quavovel.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.quavovel.messenger.core.Store

suspend fun removeAvatar(
    message: MutableState<String>,
    error: MutableState<String>,
) {
    // Any exception, ApiError included, gets one fixed error text, unlike pickImage, which shows
    // ApiError.humanMessage.
    runCatching { withContext(Dispatchers.IO) { removeAvatarRequest() } }
        .onSuccess {
            Store.refresh()
            message.value = "Фотография убрана"
        }
        .onFailure { error.value = "Не получилось убрать фотографию" }
}
