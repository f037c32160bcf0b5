/*
 * Shows an update offer for a Release as a card centred over a dimmed full-screen scrim, and
 * reports the user's choice only through its two callbacks. Tapping the scrim or the Later button
 * both call onLater, and Update now calls onInstall. The composable keeps no state of its own, so
 * the caller decides when it is shown and must remove it after either callback.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melririo.welfare.data.Release
import com.melririo.welfare.ui.theme.Body
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.ClayTint
import com.melririo.welfare.ui.theme.Cream
import com.melririo.welfare.ui.theme.Display
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.LineStrong
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive

@Composable
fun UpdatePrompt(release: Release, onInstall: () -> Unit, onLater: () -> Unit) {
    // The scrim is ink at 46% alpha covering the whole screen, and a tap anywhere on it counts as
    // choosing Later.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.copy(alpha = .46f))
            .clickable(onClickLabel = "Dismiss", onClick = onLater),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: the outer 26dp padding comes before clip, so it forms a
        // margin outside the rounded shape. The cream background is drawn after clip, so it
        // follows the 24dp corners. The no-op clickable makes the whole card a hit target, so taps
        // on it never reach the scrim's onLater. The 20dp padding comes last, so it insets only
        // the content.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 26.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Cream)
                .border(1.dp, LineStrong, RoundedCornerShape(24.dp))
                .clickable(onClickLabel = "Update available", onClick = {}) // stop tap-through
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("UPDATE AVAILABLE",
                style = TextStyle(color = Clay, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp))
            Spacer(Modifier.height(9.dp))
            // The version title may wrap to two lines; anything longer is cut off with an
            // ellipsis.
            Text("MELRIRIO Welfare ${release.version}",
                style = TextStyle(color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = Display, letterSpacing = (-0.4).sp),
                overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The notes and their 8dp spacer are left out entirely when the notes are empty or
            // only whitespace.
            if (release.notes.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(release.notes,
                    style = TextStyle(color = Ink.copy(alpha = .8f), fontSize = 13.sp,
                        fontFamily = Body, lineHeight = 19.sp))
            }
            Spacer(Modifier.height(6.dp))
            // The size text is whatever readable() returns for release.size, followed by a fixed
            // reminder about Android's install confirmation.
            Text("${release.size.readable()} · Android will ask you to confirm the install.",
                style = TextStyle(color = Muted, fontSize = 11.5.sp))
            Spacer(Modifier.height(16.dp))
            // After the 10dp gap, the two buttons share the remaining width in a 1 : 1.3 ratio.
            // For example, a 300dp row leaves 290dp, giving Later about 126dp and Update now about
            // 164dp.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(14.dp)).background(ClayTint)
                        .clickable(onClickLabel = "Remind me later", onClick = onLater),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Later", style = TextStyle(color = Clay, fontSize = 13.5.sp, fontWeight = FontWeight.Bold))
                }
                // This button only calls onInstall; the prompt does not close itself.
                Box(
                    Modifier.weight(1.3f).height(46.dp).clip(RoundedCornerShape(14.dp)).background(Olive)
                        .clickable(onClickLabel = "Download the update", onClick = onInstall),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Update now", style = TextStyle(color = Cream, fontSize = 13.5.sp, fontWeight = FontWeight.Bold))
                }
            }
        }
    }
}
