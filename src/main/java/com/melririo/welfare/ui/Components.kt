/*
 * Shared Compose building blocks for the app's screens: initial-letter avatars with hash-picked
 * colours, unread and filter pills, section labels, dividers, a search field, banners and empty
 * states, plus helpers that turn epoch milliseconds into display text. The composables hold no
 * state of their own. Callers pass in values such as the search text and the selected flag, along
 * with callbacks, and each recomposition redraws from those arguments. Avatar combines initialsOf
 * and tintFor, so a given name always produces the same letters and colour pair. The date helpers
 * use the system default zone and return an empty string for non-positive timestamps.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melririo.welfare.R
import com.melririo.welfare.ui.theme.Card
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.ClayTint
import com.melririo.welfare.ui.theme.Cream
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.InkSoft
import com.melririo.welfare.ui.theme.Line
import com.melririo.welfare.ui.theme.LineStrong
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.OliveTint
import com.melririo.welfare.ui.theme.PresenceOnline
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ── Helpers ────────────────────────────────────────────────────────────────
fun initialsOf(title: String): String {
    // Trims whitespace, then removes one leading '#' and then one leading '@'. "#general" becomes
    // "general" and "#@x" loses both marks, but "@#x" keeps its '#' because the '#' check runs
    // first.
    val clean = title.trim().removePrefix("#").removePrefix("@")
    // Splits on spaces and hyphens and drops blank pieces, so "mary-jane  lee" yields three parts.
    val parts = clean.split(' ', '-').filter { it.isNotBlank() }
    // With two or more parts, only the first letters of the first two parts are used: "mary-jane
    // lee" gives "MJ". A blank title or a bare "#" gives "?". A single word gives its first two
    // characters, so "general" becomes "GE" and "x" becomes "X".
    return when {
        parts.isEmpty() -> "?"
        parts.size == 1 -> parts[0].take(2).uppercase()
        else -> "${parts[0].first()}${parts[1].first()}".uppercase()
    }
}

// Deterministic background/foreground tint pairs, picked by the name's hash.
private val avatarTints: List<Pair<Color, Color>> = listOf(
    Olive to Cream,
    Clay to Cream,
    Color(0xFF6B5B3E) to Cream,
    Color(0xFF3E5A6B) to Cream,
    Color(0xFF5B4B6B) to Cream,
    Color(0xFF8A6B2E) to Cream,
)

/**
 * hashCode can be negative, so masking with Int.MAX_VALUE clears the sign bit before the modulo,
 * keeping the index within 0..5. For example, a hash of -7 masks to 2147483641, and 2147483641 % 6
 * = 1, which selects the Clay pair.
 */
private fun tintFor(key: String): Pair<Color, Color> {
    val idx = (key.hashCode() and Int.MAX_VALUE) % avatarTints.size
    return avatarTints[idx]
}

// ── BrandMark ──────────────────────────────────────────────────────────────
@Composable
fun BrandMark(size: Dp = 34.dp) {
    // A null contentDescription makes accessibility services skip the mark. ContentScale.Fit keeps
    // the drawable's aspect ratio inside the square.
    Image(
        painter = painterResource(R.drawable.melririo_mark),
        contentDescription = null,
        modifier = Modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}

// ── Avatar ─────────────────────────────────────────────────────────────────
@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    online: Boolean? = null,
    rounded: Boolean = false,
) {
    // The colour pair depends only on the name's hash, so the same name gets the same tint
    // wherever an avatar is drawn.
    val (bg, fg) = tintFor(name)
    // The outer box is exactly the avatar size, so the presence dot (aligned BottomEnd) overlaps
    // the face's corner instead of enlarging the layout.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(if (rounded) RoundedCornerShape(size * 0.31f) else CircleShape)
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // Initials scale with the avatar: 0.34 × 46dp gives a 15.64sp font. Slightly negative
            // letter spacing keeps two capitals tight.
            Text(
                text = initialsOf(name),
                color = fg,
                fontSize = (size.value * 0.34f).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.4).sp,
            )
        }
        // null hides the indicator entirely. true and false both draw it, in the online colour or
        // the neutral LineStrong colour.
        if (online != null) {
            // The outer disc is Card-coloured and 30% of the avatar (13.8dp at 46dp). The inner
            // dot is 68% of that (about 9.4dp), which leaves a ring that separates the dot from
            // the face.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.30f)
                    .clip(CircleShape)
                    .background(Card),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(size * 0.30f * 0.68f)
                        .clip(CircleShape)
                        .background(if (online) PresenceOnline else LineStrong),
                )
            }
        }
    }
}

// ── UnreadPill ─────────────────────────────────────────────────────────────
@Composable
fun UnreadPill(count: Int, modifier: Modifier = Modifier, mentions: Int = 0) {
    // RoundedCornerShape(50) means 50 percent, which gives a stadium shape. Any mentions switch
    // the pill from Olive to Clay.
    Box(
        modifier = modifier
            .height(21.dp)
            .clip(RoundedCornerShape(50))
            .background(if (mentions > 0) Clay else Olive)
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 show "99+". Zero or negative counts are shown as-is, because this pill
        // never hides itself.
        Text(
            text = if (count > 99) "99+" else "$count",
            color = if (mentions > 0) Color(0xFFFFF7F0) else OliveTint,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

// ── SectionLabel ───────────────────────────────────────────────────────────
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier, count: Int = -1) {
    // Uppercases the label and shows a "· count" suffix only when count is positive. The default
    // of -1, like zero, shows no suffix.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text.uppercase(),
            style = TextStyle(
                color = Muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
            ),
        )
        if (count > 0) {
            Spacer(Modifier.width(7.dp))
            Text(
                text = "· $count",
                style = TextStyle(
                    color = Muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }
}

// ── Hairline ───────────────────────────────────────────────────────────────
@Composable
fun Hairline(modifier: Modifier = Modifier, inset: Dp = 78.dp) {
    // The start padding is applied before height and background, so the inset strip stays
    // transparent and only the remaining width is painted as a 1dp line.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = inset)
            .height(1.dp)
            .background(Line),
    )
}

// ── SearchField ────────────────────────────────────────────────────────────
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // The same shape is passed to clip and border so the fill and the outline follow identical
    // corners.
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Card)
            .border(1.dp, Line, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Magnifier icon drawn via Canvas
        Canvas(modifier = Modifier.size(16.dp)) {
            // The magnifier lens has a radius of 36% of the canvas and is shifted up-left by 0.4
            // of that radius. On a 48px canvas this gives a radius of 17.28 centred at 17.088. The
            // handle runs from 62% to roughly 92–94% of the canvas, out toward the bottom-right
            // corner.
            val s = size.minDimension
            val c = s * 0.36f
            val cx = s / 2f - c * 0.4f
            val cy = s / 2f - c * 0.4f
            drawCircle(
                color = Muted,
                radius = c,
                center = Offset(cx, cy),
                style = Stroke(width = 1.8f),
            )
            drawLine(
                color = Muted,
                start = Offset(size.width * 0.62f, size.height * 0.62f),
                end = Offset(size.width * 0.92f, size.height * 0.94f),
                strokeWidth = 1.9f,
                cap = StrokeCap.Round,
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text area all the width left after the icon and spacer. The
        // placeholder sits under the field in the same Box and is drawn only while the value is
        // empty, so typing hides it.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    style = TextStyle(color = Muted, fontSize = 14.sp),
                )
            }
            // singleLine stops Enter from inserting line breaks. The field shows whatever value
            // the caller passes, so its text changes only when the caller updates that value from
            // onValueChange.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = Ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
                singleLine = true,
            )
        }
        // "Clear" appears only while there is text. Tapping it sends an empty string through the
        // same onValueChange, so the caller's state performs the reset.
        if (value.isNotEmpty()) {
            Text(
                text = "Clear",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClickLabel = "Clear search") { onValueChange("") }
                    .padding(start = 8.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
                style = TextStyle(color = Clay, fontSize = 12.5.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}

// ── FilterChip ─────────────────────────────────────────────────────────────
@Composable
fun FilterChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    badge: Int = 0,
    onClick: () -> Unit,
) {
    // Selection changes the fill, the border and the text colour together: Olive and Cream when
    // selected, Card and LineStrong otherwise.
    val shape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (selected) Olive else Card)
            .border(1.dp, if (selected) Olive else LineStrong, shape)
            .clickable(onClickLabel = "Filter by $label") { onClick() }
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = if (selected) Cream else InkSoft,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // The badge number appears only when positive. It is Clay on an unselected chip and
        // OliveTint on a selected one, so it stays readable against either fill.
        if (badge > 0) {
            Spacer(Modifier.width(6.dp))
            Text(
                text = "$badge",
                style = TextStyle(
                    color = if (selected) OliveTint else Clay,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
            )
        }
    }
}

// ── Banner ─────────────────────────────────────────────────────────────────
@Composable
fun Banner(
    text: String,
    modifier: Modifier = Modifier,
    tone: BannerTone = BannerTone.Warn,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(16.dp)
    // Only Warn picks the clay palette. Any other BannerTone falls through to the olive palette.
    val bg = if (tone == BannerTone.Warn) ClayTint else OliveTint
    val fg = if (tone == BannerTone.Warn) Color(0xFF7A3512) else Olive
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .padding(start = 14.dp, top = 11.dp, end = 6.dp, bottom = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
        // The action text appears only when both a label and a callback are supplied. Either one
        // alone shows nothing.
        if (actionLabel != null && onAction != null) {
            Text(
                text = actionLabel,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClickLabel = actionLabel) { onAction() }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                style = TextStyle(color = fg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
            )
        }
        // A close glyph appears whenever onDismiss is given, independent of the action, and is
        // drawn at 65% opacity of the text colour.
        if (onDismiss != null) {
            Text(
                text = "✕",
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClickLabel = "Dismiss") { onDismiss() }
                    .padding(9.dp),
                style = TextStyle(color = fg.copy(alpha = 0.65f), fontSize = 13.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}

// ── EmptyState ─────────────────────────────────────────────────────────────
@Composable
fun EmptyState(title: String, body: String, modifier: Modifier = Modifier, glyph: String = "○") {
    // The content stacks as a tinted circle holding the glyph, then the title, then the body.
    // Everything is centred horizontally, and the text lines are centre-aligned so wrapped lines
    // stay centred.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 34.dp, vertical = 44.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(CircleShape)
                .background(OliveTint),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = glyph,
                color = Olive,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = title,
            style = TextStyle(
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            ),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = body,
            style = TextStyle(color = Muted, fontSize = 13.5.sp, lineHeight = 20.sp),
            textAlign = TextAlign.Center,
        )
    }
}

// ── Date helpers ───────────────────────────────────────────────────────────
private fun Long.dateTime(): LocalDateTime =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())

fun Long.formattedClock(): String {
    // A non-positive timestamp is treated as missing and produces an empty string.
    if (this <= 0L) return ""
    // Uses a 24-hour "HH:mm" format in the system default zone.
    return DateTimeFormatter.ofPattern("HH:mm").format(dateTime())
}

fun Long.formattedDay(): String {
    if (this <= 0L) return ""
    val date = dateTime()
    // LocalDate.now uses the system default zone, the same zone dateTime converts into, so
    // calendar-day comparisons are consistent.
    val today = LocalDate.now()
    return when {
        date.toLocalDate() == today -> "Today"
        date.toLocalDate() == today.minusDays(1) -> "Yesterday"
        // Dates two to six days ago show the full weekday name. For example, if today is Monday,
        // last Tuesday shows "Tuesday", but last Monday (exactly seven days ago) fails isAfter and
        // gets the full "d MMM yyyy" date.
        date.toLocalDate().isAfter(today.minusDays(7)) -> DateTimeFormatter.ofPattern("EEEE").format(date)
        else -> DateTimeFormatter.ofPattern("d MMM yyyy").format(date)
    }
}

fun Long.formattedAgo(): String {
    if (this <= 0L) return ""
    // Timestamps in the future give a negative diff, which falls under the first branch and shows
    // "now".
    val diff = System.currentTimeMillis() - this
    val date = dateTime()
    return when {
        diff < 60_000 -> "now"
        // Minutes are floored by integer division: 125,000 ms shows "2m" and 3,599,999 ms shows
        // "59m".
        diff < 60 * 60_000 -> "${diff / 60_000}m"
        // Anything over an hour old but still today shows the clock time rather than a weekday.
        date.toLocalDate() == LocalDate.now() -> DateTimeFormatter.ofPattern("HH:mm").format(date)
        // The limit is 518,400,000 ms (six days), which fits in an Int. Older timestamps show "d
        // MMM", which has no year.
        diff < 6 * 24 * 60 * 60_000 -> DateTimeFormatter.ofPattern("EEE").format(date)
        else -> DateTimeFormatter.ofPattern("d MMM").format(date)
    }
}
