/*
 * Builds the contacts tab from Store.tiles, Store.online and Store.calls: a two-column grid of
 * tiles, or a centred hint when there are none, above a fixed row of two buttons. Each grid cell
 * is drawn by ContactTileContent, which gets the tile list, the onOpenChat callback and the two
 * State objects, so a tap on a tile passes that tile up to the caller. The buttons only hand
 * control back through onNewGroup and onAddContact; this screen changes no state of its own.
 */
package systems.quavovel.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import systems.quavovel.messenger.core.Store
import systems.quavovel.messenger.core.Tile

/** Contacts tab: a grid of chat tiles, a new group and adding a contact. */
@Composable
fun ContactsScreen(onOpenChat: (Tile) -> Unit, onNewGroup: () -> Unit, onAddContact: () -> Unit) {
    // Read through a delegate, so any change to the tile list recomposes the whole screen.
    val tiles by Store.tiles.collectAsStateWithLifecycle()
    // Kept as State objects: each cell reads them, so only the marks recompose on presence or
    // call changes.
    val online = Store.online.collectAsStateWithLifecycle()
    val calls = Store.calls.collectAsStateWithLifecycle()

    // The grid or the hint takes weight(1f), so the button row stays at the bottom whether the
    // list is empty or long.
    Column(Modifier.fillMaxSize()) {
        Text("Близкие", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp))
        // An empty list shows the hint instead of the grid; the buttons are still shown, so a
        // first contact can be added.
        if (tiles.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    "Здесь пока никого нет.\nДобавьте близкого по его логину.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Always two columns whatever the screen width, e.g. 5 tiles make 3 rows with one cell
            // in the last.
            LazyVerticalGrid(
                GridCells.Fixed(2),
                Modifier.weight(1f),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys are the tiles' own keys, unique per chat or peer.
                items(
                    tiles.size,
                    ContactTileKey({ it.key }, tiles),
                    ContactTileSpan({ _, _ -> GridItemSpan(1) }, tiles),
                    ContactTileContentType(ContactTileNoContentType, tiles),
                ) { index -> ContactTileContent(tiles, onOpenChat, online, calls).invoke(this, index) }
            }
        }
        // Both buttons carry weight(1f), so they split the row evenly.
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onNewGroup, modifier = Modifier.weight(1f).height(60.dp)) {
                Text("Новая группа", fontSize = 17.sp)
            }
            // Filled in green, unlike the outlined group button beside it.
            Button(
                onClick = onAddContact,
                modifier = Modifier.weight(1f).height(60.dp),
                colors = ButtonDefaults.buttonColors(containerColor = green),
            ) { Text("Добавить близкого", fontSize = 17.sp, textAlign = TextAlign.Center) }
        }
    }
}
