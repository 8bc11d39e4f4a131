/*
 * Sends an add-contact request for a user, identified by login rather than id.
 */
package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.User

suspend fun addContactRequest(person: User) = Api.addContact(person.login)
