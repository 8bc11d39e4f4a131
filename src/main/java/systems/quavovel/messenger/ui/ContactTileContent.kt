package systems.quavovel.messenger.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import systems.quavovel.messenger.core.Tile

internal class ContactTileContent(
    private val items: List<Tile>,
    private val onOpenChat: (Tile) -> Unit,
    private val online: State<Set<Long>>,
    private val calls: State<Map<Long, Any>>
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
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
