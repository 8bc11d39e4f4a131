/*
 * Searches people using the query's current text with surrounding whitespace trimmed.
 */
package systems.quavovel.messenger.ui

import androidx.compose.runtime.MutableState
import systems.quavovel.messenger.core.Api

suspend fun searchContacts(query: MutableState<String>) = Api.searchPeople(query.value.trim())
