package systems.quavovel.messenger.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import systems.quavovel.messenger.core.Tile

/**
 * Adapts a per-tile span function to the index-based form; the index must be within items.
 */
internal class ContactTileSpan(
    private val span: (LazyGridItemSpanScope, Tile) -> GridItemSpan,
    private val items: List<Tile>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
