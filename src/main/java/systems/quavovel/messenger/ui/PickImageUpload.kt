/*
 * Copies the picked content into a cache file, then uploads that file as the avatar.
 */
package systems.quavovel.messenger.ui

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.User

suspend fun pickImageUpload(
    context: Context,
    uri: Uri,
): User {
    // The fixed name means each upload overwrites the previous copy.
    val file = File(context.cacheDir, "avatar_upload.jpg")
    // If openInputStream returns null, the !! throws, and pickImage reports it as its generic
    // failure.
    context.contentResolver.openInputStream(uri)!!.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    }
    return Api.uploadAvatar(file)
}
