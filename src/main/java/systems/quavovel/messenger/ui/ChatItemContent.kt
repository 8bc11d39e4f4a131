package systems.quavovel.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import systems.quavovel.messenger.core.ChatCard
import systems.quavovel.messenger.core.Message
import systems.quavovel.messenger.core.Prefs

internal class ChatItemContent(private val items: List<Message>, private val chat: ChatCard?) :
        @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // A message counts as the user's own when its senderId equals Prefs.meId.
        val mine = m.senderId == Prefs.meId
        // Sender names are shown only on other members' messages in group chats
        val senderName: String? =
                if (chat?.group == true) {
                    if (m.senderId != Prefs.meId)
                            // Null when no chat member matches the sender id, so no name is
                            // passed.
                            chat.members.firstOrNull { it.id == m.senderId }?.fullName
                    else null
                } else null
        Bubble(m, mine, senderName)
    }
}
