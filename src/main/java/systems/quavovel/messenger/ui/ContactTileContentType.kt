package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Tile

/**
 * Turns an index into that tile's content type; the index must be in range.
 */
internal class ContactTileContentType(
    private val contentType: (Tile) -> Any?,
    private val items: List<Tile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
