/*
 * Draws a scrollable status page of four cards: apps, chat server, offline cache and releases. It
 * keeps no state of its own except the scroll position. Every value comes in as a parameter, and
 * every button hands control back to the caller through a lambda. CardBlock frames each section,
 * StatLine draws a label and value pair, and ActionRow draws the buttons. The readable extension
 * turns byte counts into short size strings.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melririo.welfare.BuildConfig
import com.melririo.welfare.data.CacheStats
import com.melririo.welfare.data.Release
import com.melririo.welfare.data.Session
import com.melririo.welfare.ui.theme.Body
import com.melririo.welfare.ui.theme.Card
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.Cream
import com.melririo.welfare.ui.theme.Display
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Line
import com.melririo.welfare.ui.theme.LineStrong
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.OliveTint
import com.melririo.welfare.ui.theme.Paper

import java.util.Locale

/**
 * Stateless screen: the caller owns sync, cache and update state and recomposes it with new
 * values. A timestamp of zero or below (lastSync, updateChecked) is shown as "never". The syncing
 * and updateChecking flags only change labels and disable some primary buttons.
 */
@Composable
fun HubScreen(
    session: Session,
    stats: CacheStats,
    roomCount: Int,
    syncing: Boolean,
    lastSync: Long,
    release: Release?,
    updateChecking: Boolean,
    updateChecked: Long,
    onResync: () -> Unit,
    onResetCache: () -> Unit,
    onOpenWeb: () -> Unit,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onOpenApp: (ServiceApp) -> Unit,
    onOpenUsers: () -> Unit,
) {
    // The background comes before verticalScroll, so the paper color fills the whole viewport and
    // not just the scrolled content. The horizontal padding sits inside the scroll and moves with
    // the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Text("MELRIRIO services", fontFamily = Display, fontSize = 27.sp, fontWeight = FontWeight.SemiBold, color = Ink, letterSpacing = (-0.5).sp)
        Spacer(Modifier.height(4.dp))
        Text("What this phone is connected to, and what it is holding.", fontSize = 12.5.sp, color = Muted)

        Spacer(Modifier.height(20.dp))
        CardBlock("Apps", "▦") {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The users entry comes first, ahead of the shared service list.
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClickLabel = "Open users", onClick = onOpenUsers)
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pill gets the same onOpenUsers handler as the enclosing row, so tapping
                    // either one leads to the same place.
                    UsersPill(onClick = onOpenUsers)
                    Spacer(Modifier.width(10.dp))
                    Text("Register and manage accounts", fontSize = 12.sp, color = Muted,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    Text("›", color = Muted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // Each entry in serviceApps gets one tappable row, and that entry is what gets
                // passed to onOpenApp.
                serviceApps.forEach { app ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(onClickLabel = "Open ${app.label}", onClick = { onOpenApp(app) })
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ServicePill(app)
                        Spacer(Modifier.width(10.dp))
                        Text(app.url.removePrefix("https://").trimEnd('/'), fontSize = 12.sp,
                            color = Muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f))
                        Text("›", color = Muted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        CardBlock("Chat server", "◍") {
            // ifBlank covers both empty and whitespace-only values, so a session with no address
            // shows the placeholder instead of an empty cell.
            StatLine("Address", session.baseUrl.ifBlank { "https://chat.example" })
            StatLine("Signed in as", session.username.ifBlank { "—" })
            StatLine("Transport", "HTTPS REST, 20s sync")
            StatLine("Last sync", if (lastSync > 0) lastSync.formattedAgo() else "never")
            // disabled only greys out the Re-sync button while syncing; "Open in browser" stays
            // tappable because ActionRow never disables the secondary button.
            ActionRow(
                primary = if (syncing) "Syncing…" else "Re-sync now",
                onPrimary = onResync,
                secondary = "Open in browser",
                onSecondary = onOpenWeb,
                disabled = syncing,
            )
        }

        Spacer(Modifier.height(14.dp))
        CardBlock("Offline cache", "▤") {
            // roomCount comes from the caller and stats.rooms from the cache, so the two lines can
            // differ, for example when the list holds rooms with nothing cached yet.
            StatLine("Rooms on the list", roomCount.toString())
            StatLine("Cached conversations", stats.rooms.toString())
            StatLine("Disk used", stats.bytes.readable())
            // Passing null for both secondary arguments leaves a single full-width button.
            ActionRow("Rebuild cache", onResetCache, null, null, disabled = false)
            Spacer(Modifier.height(6.dp))
            Text("Rebuilding drops messages stored here and refetches the full list from the server.",
                fontFamily = Body, fontSize = 11.5.sp, lineHeight = 16.sp, color = Muted)
        }

        Spacer(Modifier.height(14.dp))
        CardBlock("Releases", "▲") {
            StatLine("Installed", "${BuildConfig.VERSION_NAME} · build ${BuildConfig.VERSION_CODE}")
            StatLine("Channel", "Android · update-android.json")
            // A non-null release switches the card to an install offer, and the last-check time is
            // hidden.
            if (release != null) {
                StatLine("Available", "${release.version} · ${release.size.readable()}")
                if (release.notes.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(release.notes, fontFamily = Body, fontSize = 11.5.sp, lineHeight = 16.sp, color = Muted, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                // Install stays enabled while a check runs. The secondary label only changes to
                // "Checking…" and stays tappable, so onCheckUpdate can be called again during a
                // check.
                ActionRow("Install ${release.version}", onInstallUpdate, if (updateChecking) "Checking…" else "Check again", onCheckUpdate, disabled = false)
            } else {
                StatLine("Latest check", if (updateChecked > 0) updateChecked.formattedAgo() else "never")
                // With no release known, the only button is the check itself, and it is disabled
                // while a check is in flight.
                ActionRow(if (updateChecking) "Checking…" else "Check for updates", onCheckUpdate, null, null, disabled = updateChecking)
            }
            Spacer(Modifier.height(6.dp))
            Text("Android hands the download to its own installer, so you confirm the update on screen — an app cannot replace itself quietly.",
                fontFamily = Body, fontSize = 11.5.sp, lineHeight = 16.sp, color = Muted)
        }

        Spacer(Modifier.height(28.dp))
    }
}

/**
 * The same 20dp shape is used to clip, to paint the background and to draw the border, so all
 * three corners line up. Content is emitted directly into this Column, so its children stack
 * vertically beneath the glyph-and-title header.
 */
@Composable
private fun CardBlock(title: String, glyph: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Card)
            .border(1.dp, Line, RoundedCornerShape(20.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(OliveTint),
                contentAlignment = Alignment.Center,
            ) { Text(glyph, color = Olive, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(11.dp))
            // The title is uppercased at draw time, e.g. "Offline cache" becomes "OFFLINE CACHE",
            // so callers pass ordinary case.
            Text(title.uppercase(), fontSize = 11.5.sp, fontWeight = FontWeight.Bold, color = Olive, letterSpacing = 1.1.sp)
        }
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * The label takes all leftover width via weight(1f), which pushes the value to the right edge. The
 * value is kept to one line and ellipsized, while the label may wrap.
 */
@Composable
private fun StatLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Muted, modifier = Modifier.weight(1f))
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Up to two equal-width buttons; the secondary one shows only when both its label and handler are given.
@Composable
private fun ActionRow(
    primary: String,
    onPrimary: () -> Unit,
    secondary: String?,
    onSecondary: (() -> Unit)?,
    disabled: Boolean,
) {
    // Top alignment keeps both buttons level even though they share a fixed 44dp height.
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // When disabled, the colors swap to lineStrong and muted and clickable is turned off, so
        // taps are ignored rather than merely restyled. Without a secondary button, this box's
        // weight(1f) alone fills the whole row.
        Box(
            Modifier
                .weight(1f)
                .height(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (disabled) LineStrong else Olive)
                .clickable(enabled = !disabled, onClickLabel = primary, onClick = onPrimary),
            contentAlignment = Alignment.Center,
        ) {
            Text(primary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = if (disabled) Muted else Cream)
        }
        // The secondary button has no disabled state; it is drawn only when both label and handler
        // are non-null.
        if (secondary != null && onSecondary != null) {
            Box(
                Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Cream)
                    .clickable(onClickLabel = secondary, onClick = onSecondary),
                contentAlignment = Alignment.Center,
            ) {
                Text(secondary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = Clay)
            }
        }
    }
}

/**
 * Uses binary units. For example, 1_572_864 bytes gives 1_572_864 / 1_048_576.0 = 1.5, shown as
 * "1.5 MB". Locale.US keeps the decimal separator a dot on every device.
 */
fun Long.readable(): String = when {
    // Zero and negative sizes both read "0 KB".
    this <= 0 -> "0 KB"
    this < 1024 -> "$this B"
    // Integer division truncates, so 5000 bytes shows as "4 KB" rather than 4.9.
    this < 1024 * 1024 -> "${this / 1024} KB"
    else -> String.format(Locale.US, "%.1f MB", this / 1_048_576.0)
}
