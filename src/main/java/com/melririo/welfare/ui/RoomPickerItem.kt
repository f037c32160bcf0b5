/*
 * Draws one tappable row of a room list: an avatar, the room's title and a label for its kind, and
 * a trailing chevron. The class holds the room list and the open callback, and `invoke` is called
 * once per index from a lazy list item. Tapping the row calls `onOpen` with that room.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melririo.welfare.data.RoomRow
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Muted

class RoomPickerItem(
    val items: List<RoomRow>,
    val onOpen: (RoomRow) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int, ) {
        // `i` must be a valid index into `items`, so the lazy list must be sized from this same
        // list.
        val row = items[i]
        // Keying on `onOpen` and `row` keeps the same click lambda across recompositions until
        // either of them changes.
        val onClick = remember(onOpen, row) { { onOpen(row) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = "Open ${row.title}", onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(row.title, size = 38.dp, rounded = row.kind != "d")
            Spacer(Modifier.width(12.dp))
            // `weight(1f)` gives the text column the width left after the avatar, spacer and
            // chevron, so long titles are ellipsized rather than pushing the chevron off the row.
            Column(Modifier.weight(1f)) {
                // Rooms without a title fall back to their id.
                Text(
                    row.title.ifBlank { row.rid },
                    style = TextStyle(color = Ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only kinds "d" and "p" get their own labels; any other kind, including an empty
                // one, shows "Channel".
                Text(
                    when (row.kind) {
                        "d" -> "Direct message"
                        "p" -> "Private group"
                        else -> "Channel"
                    },
                    style = TextStyle(color = Muted, fontSize = 12.sp),
                )
            }
            Text("\u203a", color = Muted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
