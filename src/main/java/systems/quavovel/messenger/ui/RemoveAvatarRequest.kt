/*
 * Asks Api to remove the avatar and returns the resulting User.
 */
package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.User

suspend fun removeAvatarRequest(): User = Api.removeAvatar()
