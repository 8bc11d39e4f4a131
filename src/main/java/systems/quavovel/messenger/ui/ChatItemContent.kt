package systems.quavovel.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import systems.quavovel.messenger.core.ChatCard
import systems.quavovel.messenger.core.Message
import systems.quavovel.messenger.core.Prefs

internal class ChatItemContent(private val items: List<Message>, private val chat: ChatCard?) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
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

/** One message: own ones on the right in green, others on the left with the sender's name in groups. */
@Composable
fun Bubble(message: Message, mine: Boolean, senderName: String?) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(18.dp),
            color = if (mine) green.copy(alpha = 0.22f) else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                senderName?.let { Text(it, color = green, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                Text(message.text, fontSize = 19.sp)
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.createdAt)),
                        fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A pending copy waits for the server's echo.
                    if (message.pending) Icon(Icons.Default.Schedule, "Отправляется", Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
