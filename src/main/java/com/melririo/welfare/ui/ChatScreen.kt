/*
 * Renders one chat room as a Compose screen driven by a ChatViewModel. ChatScreen collects the
 * view model's thread, loading, sending and error flows and turns the messages into display lines
 * with buildLines. It shows those lines in a reversed LazyColumn between a Header and a Composer.
 * buildLines decides whether each message becomes a bubble or a centred notice, inserts day
 * dividers, and flags each bubble as first or last in a run by one author. Bubble reads those
 * flags to choose corner radii, spacing, avatar and timestamp, while the typed text lives in local
 * draft state until it is passed to the view model's send.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melririo.welfare.data.Message
import com.melririo.welfare.data.RoomRow
import com.melririo.welfare.data.toMillis
import com.melririo.welfare.ui.theme.Body
import com.melririo.welfare.ui.theme.Card
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.ClayTint
import com.melririo.welfare.ui.theme.Cream
import com.melririo.welfare.ui.theme.Display
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Line
import com.melririo.welfare.ui.theme.LineStrong
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.OliveDeep
import com.melririo.welfare.ui.theme.OliveTint
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.Paper
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs

/**
 * Single-room conversation screen: header with back and Later pin, an error
 * banner, the message list and the composer.
 */
@Composable
fun ChatScreen(
    row: RoomRow,
    vm: ChatViewModel,
    meId: String,
    meName: String,
    pinned: Boolean,
    onBack: () -> Unit,
    onTogglePin: () -> Unit
) {
    // Lifecycle-aware collection stops reading these flows while the screen is below the started
    // state, so the UI does not update in the background.
    val data by vm.thread.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val sending by vm.sending.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // The draft is keyed on the room id, so opening a different room through the same call site
    // starts with an empty composer rather than carrying text across rooms.
    var draft by remember(row.rid) { mutableStateOf("") }

    // The line list is rebuilt only when the message list or the current user id changes; grouping
    // depends on both, because meId decides which bubbles are mine.
    val lines = remember(data, meId) { buildLines(data, meId) }
    // Newest-first view for the reversed LazyColumn.
    val reversedLines = remember(lines) { lines.asReversed() }

    // imePadding lifts the whole column, composer included, above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(Paper).imePadding()) {
        // ── Header ───────────────────────────────────────────────────
        Header(row, pinned, onBack, onTogglePin)

        // ── Error banner with Retry and dismiss ──────────────────────
        error?.let { msg ->
            Banner(
                msg,
                Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp),
                actionLabel = "Retry",
                onAction = {
                    vm.retry()
                    vm.consumeError()
                },
                onDismiss = { vm.consumeError() }
            )
        }

        // ── Body ──────────────────────────────────────────────────────
        Box(Modifier.weight(1f)) {
            // The spinner is shown only while loading with nothing to show yet; if messages
            // already exist, a reload keeps the list visible instead of blanking it.
            when {
                loading && data.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(26.dp),
                            color = Olive,
                            strokeWidth = 2.4.dp
                        )
                    }
                }
                // A blank room title falls back to "this room" inside the sentence, so the prompt
                // never reads with a missing name.
                data.isEmpty() -> EmptyState(
                    title = "Nothing here yet",
                    body = "Be the first to write to " +
                        (row.title.ifBlank { "this room" }) +
                        ". Your message sends as soon as you tap the arrow.",
                    glyph = "✎",
                    modifier = Modifier.align(Alignment.Center)
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    reverseLayout = true,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    // Keys let the reversed list keep scroll position and item state when new
                    // lines arrive; bubbles use the message id, or "m" plus the timestamp and
                    // index if the id is blank, and the "d" and "n" prefixes keep day and notice
                    // keys apart from each other even at the same millisecond. Notices add the
                    // index too, since two can share a timestamp or have none.
                    items(
                        count = reversedLines.size,
                        key = { idx ->
                            when (val line = reversedLines[idx]) {
                                is ChatLine.Bubble -> line.msg._id.ifBlank { "m${line.msg.ts.toMillis()}-$idx" }
                                is ChatLine.Day -> "d${line.ms}"
                                is ChatLine.Notice -> "n${line.ms}-$idx"
                            }
                        }
                    ) { idx ->
                        when (val line = reversedLines[idx]) {
                            is ChatLine.Day -> DayDivider(line.ms)
                            is ChatLine.Notice -> NoticeLine(line.text)
                            is ChatLine.Bubble -> Bubble(
                                message = line.msg,
                                mine = line.mine,
                                first = line.first,
                                last = line.last,
                                meName = meName
                            )
                        }
                    }
                }
            }
        }

        // ── Composer ──────────────────────────────────────────────────
        Composer(
            draft = draft,
            sending = sending,
            onDraft = { draft = it },
            onSend = { vm.send(draft) { draft = "" } }
        )
    }
}

// ── Header ────────────────────────────────────────────────────────────

@Composable
private fun Header(row: RoomRow, pinned: Boolean, onBack: () -> Unit, onTogglePin: () -> Unit) {
    // Header row: back control, avatar, title with a presence line, then the Later toggle pushed
    // to the end by the weighted title column.
    Column(
        Modifier.fillMaxWidth().background(Paper)
            .padding(start = 10.dp, end = 14.dp, top = 6.dp, bottom = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow is a clickable Text clipped to a circle so the ripple stays round;
            // onClickLabel gives accessibility services an action name.
            Text(
                "‹",
                color = Ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.size(40.dp).clip(CircleShape)
                    .clickable(onClickLabel = "Back", onClick = onBack)
            )
            Spacer(Modifier.width(4.dp))
            // A room kind of "d" is drawn as a direct-message avatar, matching the "Direct
            // message" label from presence.
            Avatar(row.title, size = 38.dp, rounded = row.kind != "d")
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                // Falls back to the room id when the title is blank, so the header is never empty.
                Text(
                    text = row.title.ifBlank { row.rid },
                    color = Ink,
                    fontSize = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontWeight = FontWeight.SemiBold, fontFamily = Display, letterSpacing = (-0.3).sp)
                )
                Text(
                    text = presence(row),
                    color = Muted,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontWeight = FontWeight.SemiBold, fontFamily = Body)
                )
            }

            // Later pin toggle.
            Text(
                text = (if (pinned) "◆" else "◇") + " Later",
                color = if (pinned) Clay else Muted,
                fontSize = 12.5.sp,
                style = TextStyle(fontWeight = FontWeight.Bold),
                modifier = Modifier.clip(RoundedCornerShape(12.dp))
                    .background(if (pinned) ClayTint else Color.Transparent)
                    .clickable(
                        onClickLabel = if (pinned) "Remove from Later" else "Save for Later",
                        onClick = onTogglePin
                    )
                    .padding(horizontal = 11.dp, vertical = 9.dp)
            )
        }
    }
}

/** Context line under the room title: room kind and member count. */
private fun presence(row: RoomRow): String {
    // Direct messages skip the member count entirely.
    if (row.kind == "d") return "Direct message"
    // A count of zero or less becomes null and is dropped by filterNotNull below, so it never
    // shows "0 members".
    val count = row.members.takeIf { it > 0 }?.let { "$it members" }
    // For example, kind "p" with 12 members gives "Private group · 12 members", while any other
    // kind with 0 members gives just "Channel".
    val parts = listOf(if (row.kind == "p") "Private group" else "Channel", count)
    return parts.filterNotNull().joinToString(" · ")
}

// ── Day divider ───────────────────────────────────────────────────────

@Composable
fun DayDivider(ms: Long) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // The day label is a pill: it is clipped at 50 percent rounding so the ends are fully
        // round, then tinted.
        Text(
            text = ms.formattedDay(),
            color = Muted,
            fontSize = 11.sp,
            style = TextStyle(fontWeight = FontWeight.Bold, letterSpacing = 0.9.sp),
            modifier = Modifier.clip(RoundedCornerShape(50)).background(OliveTint)
                .padding(horizontal = 12.dp, vertical = 5.dp)
        )
    }
}

// ── Centred notice line ───────────────────────────────────────────────

@Composable
fun NoticeLine(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        // Notices are italic and muted to set system events apart from real bubbles.
        Text(
            text = text,
            color = Muted,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
            textAlign = TextAlign.Center
        )
    }
}

// ── Bubble ────────────────────────────────────────────────────────────

@Composable
fun Bubble(
    message: Message,
    mine: Boolean,
    first: Boolean,
    last: Boolean,
    meName: String
) {
    // A bubble always has non-blank text, because buildLines only makes bubbles from messages
    // whose bodyOf result is non-blank.
    val text = bodyOf(message)
    // The corner near the sender's side tightens to 6dp to join bubbles in a run: for my messages,
    // the top end stays round only on the first bubble, and the bottom end narrows on the last one
    // to form the tail. Others' bubbles mirror this on the start side.
    val bubbleShape = if (mine) {
        RoundedCornerShape(
            topStart = 19.dp, topEnd = if (first) 19.dp else 6.dp,
            bottomStart = 19.dp, bottomEnd = if (last) 6.dp else 19.dp
        )
    } else {
        RoundedCornerShape(
            topStart = if (first) 19.dp else 6.dp, topEnd = 19.dp,
            bottomStart = if (last) 6.dp else 19.dp, bottomEnd = 19.dp
        )
    }
    val bubbleColor = if (mine) Olive else Card
    val textColor = if (mine) Cream else Ink

    // A run starts with a 4dp gap above it, while later bubbles in the same run sit 1.5dp apart,
    // so groups read as blocks.
    Row(
        Modifier.fillMaxWidth().padding(vertical = if (first) 4.dp else 1.5.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Others' avatars appear only beside the last bubble of a run; earlier bubbles get a 26dp
        // spacer of the same width so all bubbles in the run stay aligned.
        if (!mine) {
            if (last) {
                Avatar(name = authorOf(message, meName), size = 26.dp)
            } else {
                Spacer(Modifier.width(26.dp))
            }
            Spacer(Modifier.width(8.dp))
        }
        // Width is capped at 300dp so long messages wrap. Only others' bubbles get an outline,
        // drawn with the same shape so it follows the tightened corners.
        Column(
            modifier = Modifier.widthIn(max = 300.dp)
                .clip(bubbleShape)
                .background(bubbleColor)
                .then(
                    if (mine) Modifier
                    else Modifier.border(1.dp, Line, bubbleShape)
                )
                .padding(horizontal = 14.dp, vertical = 9.dp)
        ) {
            // The author name appears once, on the first bubble of someone else's run; my own
            // bubbles never show a name.
            if (!mine && first) {
                Text(
                    text = authorOf(message, meName),
                    color = OliveDeep,
                    fontSize = 11.5.sp,
                    style = TextStyle(fontWeight = FontWeight.ExtraBold, letterSpacing = 0.2.sp)
                )
                Spacer(Modifier.height(3.dp))
            }
            Text(text, color = textColor, fontSize = 14.2.sp, lineHeight = 20.sp)
            // The clock appears only under the last bubble of a run, aligned toward the sender's
            // side.
            if (last) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = message.ts.toMillis().formattedClock(),
                    color = if (mine) Cream.copy(alpha = .72f) else Muted,
                    fontSize = 10.5.sp,
                    style = TextStyle(fontWeight = FontWeight.Bold),
                    textAlign = if (mine) TextAlign.End else TextAlign.Start,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

// ── Composer ──────────────────────────────────────────────────────────

@Composable
private fun Composer(
    draft: String,
    sending: Boolean,
    onDraft: (String) -> Unit,
    onSend: () -> Unit
) {
    // The composer bar rounds only its top corners, and that shape is used for its border.
    val fieldShape = RoundedCornerShape(22.dp)
    val barShape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
    // Sending is blocked for whitespace-only drafts and while a send is already in flight.
    val canSend = draft.isNotBlank() && !sending
    Row(
        Modifier.fillMaxWidth()
            .background(Card)
            .border(1.dp, Line, barShape)
            .padding(start = 16.dp, end = 14.dp, top = 12.dp, bottom = 14.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Box(
            Modifier.weight(1f)
                .clip(fieldShape)
                .background(Paper)
                .border(1.dp, Line, fieldShape)
                .padding(horizontal = 15.dp, vertical = 13.dp)
        ) {
            // The placeholder sits in the same Box under the text field, so it shows through only
            // while the draft is empty.
            if (draft.isEmpty()) {
                Text("Write a message…", color = Muted, fontSize = 14.5.sp)
            }
            // The field grows to at most five lines and then scrolls; the keyboard's action key is
            // set to Send and triggers the same onSend as the button.
            BasicTextField(
                value = draft,
                onValueChange = onDraft,
                singleLine = false,
                maxLines = 5,
                textStyle = TextStyle(color = Ink, fontSize = 14.5.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                modifier = Modifier.fillMaxWidth().heightIn(min = 22.dp)
            )
        }
        Spacer(Modifier.width(10.dp))
        // The button is disabled rather than hidden when sending is not allowed, and its grey
        // background signals that state.
        Box(
            Modifier.size(46.dp).clip(CircleShape)
                .background(if (canSend) Olive else LineStrong)
                .clickable(enabled = canSend, onClickLabel = "Send message", onClick = onSend),
            contentAlignment = Alignment.Center
        ) {
            // Round arrow-up button — send it, or spin while it sends.
            if (sending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Cream,
                    strokeWidth = 2.2.dp
                )
            } else {
                Text(
                    "↑",
                    color = if (canSend) Cream else Muted,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** Message body. Returns the text, an attachment note, or a system-event label. */
private fun bodyOf(m: Message): String {
    // Precedence is message text, then an attachment note from d, then a label for the type t; the
    // first non-blank source wins.
    if (m.msg.isNotBlank()) return m.msg
    if (!m.d.isNullOrBlank()) return "\uD83D\uDCCE ${m.d}"
    val t = m.t
    if (!t.isNullOrBlank()) {
        // Known type codes map to short phrases, and any other code is shown as-is after a dot, so
        // unknown events still produce visible text.
        return when (t) {
            "uj" -> "joined the room"
            "ru" -> "renamed the room"
            "rm" -> "removed a message"
            "mu" -> "muted someone"
            "au" -> "added someone"
            else -> "· $t"
        }
    }
    // An empty result means the message had no text, attachment or type; buildLines then makes it
    // a notice rather than a bubble.
    return ""
}

/**
 * Name resolution tries the user's display name, then username, and finally "Someone"; only
 * others' bubbles ask, so meName is never the answer.
 */
private fun authorOf(m: Message, meName: String): String {
    val nm = m.u?.name
    if (!nm.isNullOrBlank()) return nm
    val user = m.u?.username
    if (!user.isNullOrBlank()) return user
    return "Someone"
}

/**
 * Interleave bubbles with day dividers and centred system notices, and set
 * first/last grouping. Input and output are oldest-first; the screen reverses
 * the list for its reversed LazyColumn.
 */
private fun buildLines(data: List<Message>, meId: String): List<ChatLine> {
    // Timestamps and local dates are computed once per message up front, so the neighbour checks
    // below can index them instead of recomputing.
    val times = data.map { it.ts.toMillis() }
    // A timestamp of zero or less gets no date, which suppresses its day divider and blocks it
    // from grouping with any neighbour.
    val days = times.map {
        if (it > 0) LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()).toLocalDate() else null
    }
    val text = data.map { bodyOf(it) }
    // A message becomes a bubble only when it has no type, no attachment and non-blank text;
    // everything else becomes a notice.
    val bubble = data.mapIndexed { i, m -> (m.t.isNullOrBlank()) && text[i].isNotBlank() && m.d.isNullOrBlank() }
    // The capacity allows for one divider per message at most, which is the worst case when every
    // message falls on a new day.
    val out = ArrayList<ChatLine>(data.size * 2)
    data.forEachIndexed { i, msg ->
        val day = days[i]
        // A divider is added whenever this message's date differs from the previous one's,
        // including when the previous message had no date or this is the first message.
        if (day != null && day != days.getOrNull(i - 1)) out.add(ChatLine.Day(times[i]))
        if (!bubble[i]) {
            // Notices are placed after any day divider, and the early return keeps them out of
            // bubble grouping.
            out.add(ChatLine.Notice(times[i], text[i].ifBlank { msg.t ?: "" }))
            return@forEachIndexed
        }
        // A blank meId means nothing counts as mine, so a missing id cannot match messages whose
        // user id is also blank.
        val mine = meId.isNotBlank() && msg.u?._id == meId
        // Same author, same day and within five minutes of message i.
        val near = { j: Int ->
            j in 0 until data.size && bubble[j] && msg.u?._id != null &&
                data[j].u?._id == msg.u?._id && day == days[j] &&
                abs(times[j] - times[i]) < 300_000
        }
        // near compares only to message i itself, not along a chain. For example, with same-author
        // messages at 10:00, 10:04 and 10:10, the first is first=true, last=false; the second is
        // first=false, last=true, since 10:10 is six minutes later; the third stands alone with
        // both flags true.
        out.add(ChatLine.Bubble(msg, mine, first = !near(i - 1), last = !near(i + 1)))
    }
    return out
}
