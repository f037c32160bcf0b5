/*
 * Renders the home list entry at a given index by looking up its line in the captured list and
 * choosing a header or a room cell by its subtype.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melririo.welfare.data.RoomRow

// Draws one home list line: a section header or a room cell.
private class HomeLineItemContent(
    private val items: List<HomeLine>,
    private val onOpen: (RoomRow) -> Unit,
    private val onToggleSave: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = HomeLineRow(items[index], onOpen, onToggleSave)
}

@Composable
fun HomeLineRow(line: HomeLine, onOpen: (RoomRow) -> Unit, onToggleSave: (String) -> Unit) {
    // Each callback captures this line's row, so opening passes the whole row while toggling
    // save passes only its rid.
    when (line) {
        is HomeLine.Head -> SectionLabel(line.title, count = line.count)
        is HomeLine.Item -> RoomCell(
            row = line.row,
            pinned = line.pinned,
            onOpen = { onOpen(line.row) },
            onLongPress = { onToggleSave(line.row.rid) },
        )
    }
}
