package systems.quavovel.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import systems.quavovel.messenger.core.Tile

internal class ContactTileContent(
    private val items: List<Tile>,
    private val onOpenChat: (Tile) -> Unit,
    private val online: State<Set<Long>>,
    private val calls: State<Map<Long, Any>>
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val t = items[index]
        // A null id means offline or not in a call. Reading value here recomposes the cell when
        // either state changes.
        val isOn = t.peerId != null && online.value.contains(t.peerId)
        val isInCall = t.chatId != null && calls.value.containsKey(t.chatId)
        ContactTile(
            t,
            isOn,
            isInCall,
            { onOpenChat(t) }
        )
    }
}

/** One tile of the contacts grid: photo or initials, name, last message and the marks. */
@Composable
fun ContactTile(tile: Tile, isOnline: Boolean, isInCall: Boolean, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
        Column(Modifier.padding(12.dp)) {
            Box {
                Avatar(tile.avatar, tile.initials, tile.color, Modifier.fillMaxWidth().aspectRatio(1f), 20.dp, 44.sp)
                if (isOnline) {
                    Box(Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp).border(3.dp, Color.White, CircleShape)
                        .background(green, CircleShape).semantics { contentDescription = "В сети" })
                }
                if (isInCall) {
                    Icon(Icons.Default.Call, "Идёт звонок", tint = Color.White,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).background(green, CircleShape).padding(6.dp).size(24.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (tile.unread) {
                    Box(Modifier.size(12.dp).background(red, CircleShape).semantics { contentDescription = "Новое сообщение" })
                    Spacer(Modifier.width(6.dp))
                }
                Text(tile.title, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (tile.unread) FontWeight.Bold else FontWeight.Normal)
            }
            if (tile.lastText.isNotBlank()) {
                Text(tile.lastText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
