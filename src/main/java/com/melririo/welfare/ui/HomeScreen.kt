/*
 * Renders the home room list from state and callbacks passed in: home.rows is grouped by toLines
 * into favourite, channel and direct sections, and these are laid out in a pull-to-refresh lazy
 * list below a header, a service strip, search, filter chips and at most one banner. The search
 * text and chosen filter only leave through onQuery and onFilter, and the rows shown come straight
 * from home.rows. A floating button sets local showSheet state, which animates RoomPicker in over
 * the list, and picking a room closes the sheet before calling onOpen. RoomCell draws one room and
 * serves both the picker and the main list.
 */
package com.melririo.welfare.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melririo.welfare.data.RoomRow
import com.melririo.welfare.ui.theme.Body
import com.melririo.welfare.ui.theme.Card
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.Cream
import com.melririo.welfare.ui.theme.Display
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.OliveTint
import com.melririo.welfare.ui.theme.Paper
import com.melririo.welfare.ui.theme.PresenceOnline
import java.time.LocalTime

/**
 * Home — the room list.
 *
 *  - Header with a time-of-day greeting and the last-sync status,
 *  - Search + filter chips with unread counts,
 *  - Favourites, channels and direct rooms in separate sections,
 *  - A compose button that opens a picker of the rooms already joined.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    home: HomeUi,
    all: List<RoomRow>,
    saved: Set<String>,
    displayName: String,
    query: String,
    filter: RoomFilter,
    unreadTotal: Int,
    mentionTotal: Int,
    syncing: Boolean,
    lastSync: Long,
    banner: String?,
    onQuery: (String) -> Unit,
    onFilter: (RoomFilter) -> Unit,
    onRefresh: () -> Unit,
    onOpen: (RoomRow) -> Unit,
    onToggleSave: (String) -> Unit,
    onDismissBanner: () -> Unit,
    onOpenApp: (ServiceApp) -> Unit,
    onOpenUsers: () -> Unit,
) {
    // Only the floating button sets this to true, and both dismissing and picking set it back to
    // false, so the sheet never reopens on its own.
    var showSheet by remember { mutableStateOf(false) }
    // Regrouping runs only when home.rows or saved changes, so toggling a favourite moves a row
    // between sections without touching home.rows.
    val lines = remember(home.rows, saved) { toLines(home.rows, saved) }

    // The outer Box lets the floating button and the picker sheet float over the list, each
    // aligned to the bottom edge.
    Box(Modifier.fillMaxSize().background(Paper)) {
        // The spinner follows syncing, and the same onRefresh also serves as the error banner's
        // Retry action.
        PullToRefreshBox(isRefreshing = syncing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            // The 108dp bottom padding lets the last row scroll clear of the button, which takes
            // 58dp plus its 26dp margin, or 84dp, leaving 24dp of space.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 108.dp),
            ) {
                item { Header(displayName, syncing, lastSync) }
                // Service-app launcher strip plus the users directory entry.
                item {
                    ServiceStrip(serviceApps, onOpenApp,
                        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 14.dp)) {
                        // UsersPill goes into the strip's trailing content slot, so it lays out
                        // inside the strip next to the app launchers.
                        UsersPill(onClick = onOpenUsers)
                    }
                }
                item {
                    Column(Modifier.padding(horizontal = 20.dp)) {
                        SearchField(query, onQuery, placeholder = "Search rooms and messages")
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // One chip is shown per RoomFilter entry, in declaration order, and a
                            // tap reports that entry through onFilter.
                            RoomFilter.entries.forEach { f ->
                                FilterChip(
                                    label = f.label,
                                    selected = filter == f,
                                    badge = when (f) {
                                        // Only Unread uses the total passed in; the other two
                                        // counts are worked out here from the unfiltered list.
                                        RoomFilter.Unread -> unreadTotal
                                        // This counts rooms, not messages, and any kind other than
                                        // "d" counts as a channel; direct rooms with unread counts
                                        // 2, 0 and 5 would give Direct a count of 2.
                                        RoomFilter.Channels -> all.count { it.kind != "d" && it.unread > 0 }
                                        RoomFilter.Direct -> all.count { it.kind == "d" && it.unread > 0 }
                                        else -> 0
                                    },
                                ) { onFilter(f) }
                            }
                        }
                        // An error banner always wins, and its Retry runs the same refresh as a
                        // pull gesture.
                        banner?.let {
                            Spacer(Modifier.height(12.dp))
                            Banner(it, actionLabel = "Retry", onAction = onRefresh, onDismiss = onDismissBanner)
                        }
                        // The mention banner is shown only when no error banner is up, so at most
                        // one banner appears, and both share onDismissBanner; 1 reads "1 mention",
                        // 3 reads "3 mentions".
                        if (mentionTotal > 0 && banner == null) {
                            Spacer(Modifier.height(12.dp))
                            Banner(
                                "$mentionTotal mention${if (mentionTotal == 1) "" else "s"} waiting for you",
                                tone = BannerTone.Info,
                                onDismiss = onDismissBanner,
                            )
                        }
                    }
                }
                // The "h:" and "r:" prefixes keep a heading title from clashing with a room id,
                // since LazyColumn keys must be unique; toLines places each row in only one
                // section, so a rid repeats only if home.rows repeats it.
                items(lines, key = { when (it) { is HomeLine.Head -> "h:" + it.title; is HomeLine.Item -> "r:" + it.row.rid } }) { line ->
                    HomeLineRow(line, onOpen, onToggleSave)
                }
                // toLines emits a heading only together with its rooms, so this holds exactly when
                // there are no lines, and the wording depends on whether a search is active.
                if (lines.none { it is HomeLine.Item }) {
                    item {
                        EmptyState(
                            title = if (query.isNotBlank()) "Nothing matches that" else "No rooms yet",
                            body = if (query.isNotBlank()) "Try a shorter word, or clear the search to see everything."
                            else "Rooms you are added to appear here, and stay readable without a connection.",
                            Modifier,
                            "◇",
                        )
                    }
                }
            }
        }

        // Compose FAB → start a conversation
        Box(
            Modifier.align(Alignment.BottomEnd).padding(end = 22.dp, bottom = 26.dp).size(58.dp)
                .clip(CircleShape).background(Olive).clickable(onClickLabel = "Start a conversation") { showSheet = true },
            contentAlignment = Alignment.Center,
        ) { Text("✎", color = Cream, fontSize = 23.sp, fontWeight = FontWeight.Bold) }

        // The sheet slides up from half its own height while fading, and it is declared after the
        // button so it draws on top of it.
        AnimatedVisibility(
            visible = showSheet,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it / 2 } + fadeIn(),
            exit = slideOutVertically { it / 2 } + fadeOut(),
        ) {
            // The sheet is closed before onOpen is forwarded, so a picked room never leaves the
            // picker showing behind it.
            RoomPicker(all, onDismiss = { showSheet = false }, onOpen = { showSheet = false; onOpen(it) })
        }
    }
}

/**
 * The greeting reads the device's local clock whenever the header recomposes, so it can change
 * only on recomposition.
 */
@Composable
private fun Header(name: String, syncing: Boolean, lastSync: Long) {
    val h = LocalTime.now().hour
    // Hours 5 to 11 give morning and 12 to 16 give afternoon; all others, including 17 and 0 to 4,
    // fall to evening.
    val greet = when { h in 5..11 -> "Good morning"; h in 12..16 -> "Good afternoon"; else -> "Good evening" }
    Column(Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(greet, style = TextStyle(color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp))
                Spacer(Modifier.height(3.dp))
                Text(
                    name.ifBlank { "Welfare team" },
                    style = TextStyle(color = Ink, fontSize = 29.sp, fontWeight = FontWeight.SemiBold, fontFamily = Display, letterSpacing = (-0.6).sp, lineHeight = 33.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            BrandMark(40.dp)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot is clay while a sync is running and presenceOnline otherwise.
            Box(Modifier.size(7.dp).clip(CircleShape).background(if (syncing) Clay else PresenceOnline))
            Spacer(Modifier.width(8.dp))
            Text(
                when {
                    syncing -> "Syncing…"
                    // Syncing is checked first, and a lastSync of zero or less counts as never
                    // synced before any relative time is formatted.
                    lastSync <= 0L -> "Waiting for the server"
                    else -> "Synced ${lastSync.formattedAgo().lowercase()}"
                },
                style = TextStyle(color = Muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Body),
            )
        }
    }
}

/**
 * A room counts as hot when it has unread messages or an alert; that makes the title bold, gives
 * the preview a darker colour and two lines, and colours the time olive.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RoomCell(row: RoomRow, pinned: Boolean, onOpen: () -> Unit, onLongPress: () -> Unit) {
    val hot = row.unread > 0 || row.alert
    // The click lambda is rebuilt only when a different onOpen instance arrives, so it always
    // calls the current callback.
    val open = remember(onOpen) { { onOpen() } }
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClickLabel = "Open room", onLongClick = onLongPress, onClick = open)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rooms of kind "d" get the direct-message avatar style, the same test used for sections
        // and filter counts.
        Avatar(row.title, size = 46.dp, rounded = row.kind != "d")
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank title falls back to the rid, and fill = false lets the pin mark sit
                // right after a short title instead of at the row's far end.
                Text(
                    row.title.ifBlank { row.rid },
                    modifier = Modifier.weight(1f, fill = false),
                    style = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = if (hot) FontWeight.Bold else FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (pinned) {
                    Spacer(Modifier.width(6.dp)); Text("◆", color = Clay, fontSize = 9.sp, modifier = Modifier.padding(bottom = 1.dp))
                }
            }
            Spacer(Modifier.height(2.dp))
            // An empty preview gets a placeholder, chosen by whether the room is direct.
            Text(
                row.preview.ifBlank { if (row.kind == "d") "Say hello" else "No messages yet" },
                style = TextStyle(
                    color = if (hot) Ink.copy(alpha = 0.78f) else Muted,
                    fontSize = 13.sp, lineHeight = 18.sp,
                ),
                maxLines = if (hot) 2 else 1, overflow = TextOverflow.Ellipsis,
            )
            // The mention line appears only when there is at least one mention, in addition to the
            // unread pill below.
            if (row.mentions > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "You  ·  ${row.mentions}",
                    style = TextStyle(color = Clay, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.4.sp),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                row.previewTs.formattedAgo(),
                style = TextStyle(color = if (hot) Olive else Muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold),
            )
            // The pill gets the mention count as well, so it can style rooms that mention the
            // user.
            if (row.unread > 0) { Spacer(Modifier.height(6.dp)); UnreadPill(row.unread, mentions = row.mentions) }
        }
    }
}

/**
 * The query lives in the picker, so it starts empty each time the sheet appears, because
 * AnimatedVisibility removes the content once hidden; matching is a case-insensitive substring
 * test on titles, and results are sorted by lowercased title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RoomPicker(all: List<RoomRow>, onDismiss: () -> Unit, onOpen: (RoomRow) -> Unit) {
    var q by remember { mutableStateOf("") }
    val sorted = remember(all, q) {
        // Trimming and lowercasing let " ops " match "Ops team", and an empty needle keeps every
        // room, including rooms with blank titles, which sort first.
        val needle = q.trim().lowercase()
        all.filter { needle.isEmpty() || it.title.lowercase().contains(needle) }
            .sortedBy { it.title.lowercase() }
    }
    Box(Modifier.fillMaxSize()) {
        // Scrim
        Box(Modifier.fillMaxSize().background(Color(0x59211C15)).clickable(onClickLabel = "Close") { onDismiss() })
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(Card).padding(top = 16.dp, bottom = 10.dp),
        ) {
            // This small bar is drawn only and does nothing when touched.
            Box(Modifier.align(Alignment.CenterHorizontally).width(38.dp).height(4.dp).clip(CircleShape).background(OliveTint))
            Spacer(Modifier.height(14.dp))
            Text("Start a conversation", Modifier.padding(horizontal = 20.dp), style = TextStyle(color = Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Display))
            Spacer(Modifier.height(3.dp))
            Text("Rooms you already belong to. New rooms are created on the server.", Modifier.padding(horizontal = 20.dp), style = TextStyle(color = Muted, fontSize = 12.5.sp))
            Spacer(Modifier.height(14.dp))
            Column(Modifier.padding(horizontal = 20.dp)) {
                SearchField(q, { q = it }, placeholder = "Find a room")
            }
            Spacer(Modifier.height(6.dp))
            // The list has a fixed 330dp height, so long results scroll inside the sheet rather
            // than pushing it taller.
            LazyColumn(Modifier.height(330.dp)) {
                // Picker rows never show the pin mark and ignore long presses, so favourites
                // cannot be toggled from here.
                items(sorted, key = { it.rid }) { r -> RoomCell(r, pinned = false, onOpen = { onOpen(r) }, onLongPress = {}) }
                // Shown only when the query matches no title.
                if (sorted.isEmpty()) item { SectionLabel("Nothing here") }
            }
        }
    }
}

// MARK: - Favourites & grouped sections

private fun toLines(rows: List<RoomRow>, saved: Set<String>): List<HomeLine> {
    // The capacity covers every row plus up to three section headings.
    val out = ArrayList<HomeLine>(rows.size + 3)
    // A saved room always goes to Favourites whatever its kind, saved ids with no matching row are
    // ignored, and each filter keeps the order of rows.
    val favs = rows.filter { it.rid in saved }
    val channels = rows.filter { it.rid !in saved && it.kind != "d" }
    val direct = rows.filter { it.rid !in saved && it.kind == "d" }
    // An empty section is left out entirely, and each heading carries its room count; rows A
    // (saved channel), B (direct) and C (channel) give six lines: Favourites 1, A, Channels 1, C,
    // Direct 1, B.
    if (favs.isNotEmpty()) { out.add(HomeLine.Head("Favourites", favs.size)); favs.forEach { out.add(HomeLine.Item(it, true)) } }
    if (channels.isNotEmpty()) { out.add(HomeLine.Head("Channels", channels.size)); channels.forEach { out.add(HomeLine.Item(it, false)) } }
    if (direct.isNotEmpty()) { out.add(HomeLine.Head("Direct", direct.size)); direct.forEach { out.add(HomeLine.Item(it, false)) } }
    return out
}
