package systems.quavovel.messenger.ui

import androidx.compose.runtime.MutableState
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.ChatCard

/**
 * A non-null existingChatId adds the picked members and ignores the title; otherwise creates with
 * the trimmed title, or "Новая группа" when it is blank.
 */
suspend fun submitGroup(
    existingChatId: Long?,
    picked: MutableState<Set<Long>>,
    title: MutableState<String>,
): ChatCard =
    if (existingChatId != null) Api.addToGroup(existingChatId, picked.value.toList())
    else Api.createGroup(title.value.trim().ifBlank { "Новая группа" }, picked.value.toList())
