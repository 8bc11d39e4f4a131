/*
 * Uploads a picked image off the main thread and reports the outcome through the given Compose
 * states.
 */
package systems.quavovel.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.quavovel.messenger.core.ApiError
import systems.quavovel.messenger.core.Store

suspend fun pickImage(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<String>,
) {
    // The copy and upload run on Dispatchers.IO; any exception thrown there, a null stream
    // included, lands in onFailure.
    runCatching { withContext(Dispatchers.IO) { pickImageUpload(context, uri) } }
        .onSuccess {
            // uploading is cleared on both paths, and Store is reloaded only after a successful
            // upload.
            uploading.value = false
            message.value = "Фотография обновлена"
            Store.refresh()
        }
        .onFailure { exception ->
            uploading.value = false
            // Shows humanMessage only when the exception is an ApiError; any other exception gets
            // the generic text.
            error.value = (exception as? ApiError)?.humanMessage ?: "Не получилось загрузить фотографию"
        }
}
