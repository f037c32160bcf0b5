/*
 * Shows only the rows whose rid is in the saved set, as a scrollable list under a header that
 * counts them, or an empty-state panel when none match. The caller owns both the rows and the
 * saved set. This screen only filters them and reports taps back: a click passes the row to
 * onOpen, and a long press passes its rid to onUnpin. The list shrinks only once the caller
 * supplies a new saved set.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.melririo.welfare.ui.theme.Display
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Paper

@Composable
fun SavedScreen(
    rows: List<RoomRow>,
    saved: Set<String>,
    onOpen: (RoomRow) -> Unit,
    onUnpin: (String) -> Unit,
) {
    // Keyed on both inputs, so the filter reruns when either changes. It keeps the order of rows,
    // and a saved rid with no matching row is simply dropped, so the count shown can be lower than
    // saved.size.
    val list = remember(rows, saved) { rows.filter { it.rid in saved } }

    Column(
        Modifier
            .fillMaxSize()
            .background(Paper),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the title block all width left over after the fixed-size BrandMark,
            // so long subtitles wrap or ellipsize instead of pushing the mark off-screen.
            Column(Modifier.weight(1f)) {
                Text(
                    "Later",
                    style = TextStyle(
                        color = Ink,
                        fontFamily = Display,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 27.sp,
                        letterSpacing = (-0.5).sp,
                    ),
                )
                Spacer(Modifier.height(4.dp))
                // The count is pluralised from list.size: 1 gives "1 room waiting.", 3 gives "3
                // rooms waiting.".
                Text(
                    if (list.isEmpty()) {
                        "Long-press any room to keep it here."
                    } else {
                        "${list.size} room${if (list.size == 1) "" else "s"} waiting."
                    },
                    style = TextStyle(color = Muted, fontSize = 12.5.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            BrandMark(36.dp)
        }

        // Uses the same emptiness check as the subtitle, so the header and body always agree.
        if (list.isEmpty()) {
            EmptyState(
                title = "Nothing parked yet",
                body = "Rooms you save for later stay readable even with no signal.",
                glyph = "◇",
            )
        } else {
            LazyColumn(contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp)) {
                // Keying by rid keeps each cell's state attached to its room when rows above it
                // are unpinned. Rids must be unique within the list, because LazyColumn rejects
                // duplicate keys.
                items(list, key = { it.rid }) { row ->
                    RoomCell(
                        row = row,
                        pinned = true,
                        onOpen = { onOpen(row) },
                        onLongPress = { onUnpin(row.rid) },
                    )
                }
            }
        }
    }
}
