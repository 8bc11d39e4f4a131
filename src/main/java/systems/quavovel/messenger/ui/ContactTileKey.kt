package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Tile

/**
 * Turns an index into that tile's key; the index must be in range.
 */
internal class ContactTileKey(
    private val key: (Tile) -> Any,
    private val items: List<Tile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
