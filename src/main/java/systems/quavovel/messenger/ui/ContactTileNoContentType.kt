package systems.quavovel.messenger.ui

import systems.quavovel.messenger.core.Tile

/**
 * Every tile gets a null content type, so all cells share one.
 */
internal object ContactTileNoContentType : (Tile) -> Any? {
    override fun invoke(item: Tile): Any? = null
}
