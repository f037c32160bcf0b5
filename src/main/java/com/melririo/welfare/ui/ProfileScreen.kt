/*
 * Renders a signed-in user's profile page in Jetpack Compose: identity header, three counters, a
 * settings card and a two-step sign out. ProfileScreen gets all its data as parameters and keeps
 * one piece of local state, confirmSignOut. The sign-out button sets it and the confirmation
 * banner clears it, so onSignOut runs only from the banner's action. Counter and SettingRow are
 * private building blocks that share the Card background and Line border styling.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melririo.welfare.data.Session
import com.melririo.welfare.ui.theme.Body
import com.melririo.welfare.ui.theme.Card
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.ClayTint
import com.melririo.welfare.ui.theme.Display
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Line
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.OliveDeep
import com.melririo.welfare.ui.theme.Paper

@Composable
fun ProfileScreen(
    session: Session,
    rooms: Int,
    unread: Int,
    saved: Int,
    lastSync: Long,
    onSignOut: () -> Unit,
) {
    // Held with remember, not rememberSaveable, so an open confirmation is dropped if the
    // composition is recreated, for example on rotation.
    var confirmSignOut by remember { mutableStateOf(false) }
    // ifBlank also treats whitespace-only names as blank. If both displayName and username are
    // blank, name stays blank, which is why the avatar and heading below add their own fallbacks.
    val name = session.displayName.ifBlank { session.username }

    // Centred identity block, followed by counters, settings and sign out.
    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(26.dp))
        // Passes "Welfare" when name is blank, so Avatar is never handed a blank string.
        Avatar(name.ifBlank { "Welfare" }, size = 84.dp)
        Spacer(Modifier.height(14.dp))
        // Name: display font, kept on a single line and ellipsised.
        Text(
            name.ifBlank { "Signed in" },
            style = TextStyle(
                fontFamily = Display, color = Ink, fontSize = 25.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp,
            ),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // Uses the raw username, not name, so a blank username shows a bare "@".
        Text(
            "@${session.username}",
            style = TextStyle(color = Olive, fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(Olive))
            Spacer(Modifier.width(8.dp))
            Text(
                session.baseUrl.removePrefix("https://").removePrefix("http://"),
                style = TextStyle(fontFamily = Body, color = Muted, fontSize = 12.sp),
            )
        }

        Spacer(Modifier.height(24.dp))
        // Each Counter gets weight(1f), so the three tiles split whatever width is left after the
        // two 10dp gaps equally.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Counts are shown with plain toString, so large or negative values appear unformatted
            // and as given.
            Counter("Rooms", rooms.toString(), Modifier.weight(1f))
            Counter("Unread", unread.toString(), Modifier.weight(1f))
            Counter("Later", saved.toString(), Modifier.weight(1f))
        }

        Spacer(Modifier.height(20.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Card)
                .border(1.dp, Line, RoundedCornerShape(20.dp)),
        ) {
            // Zero or any negative lastSync counts as never synced and shows "not yet"; only
            // positive values reach formattedAgo.
            SettingRow("Last sync", if (lastSync > 0) lastSync.formattedAgo() else "not yet")
            SettingRow("Sign in name", session.username)
            // last = true suppresses the divider, so the final row does not draw a line against
            // the card's bottom border.
            SettingRow("Storage", "Room list and messages cached on this phone", last = true)
        }

        Spacer(Modifier.height(22.dp))
        // clip comes before background and clickable, so both the fill and the touch ripple follow
        // the 18dp rounded corners. Tapping only opens the confirmation; it never signs out
        // directly.
        Box(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(ClayTint)
                .clickable(onClickLabel = "Sign out") { confirmSignOut = true },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Sign out",
                style = TextStyle(color = Clay, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 0.2.sp),
            )
        }

        // The banner is inserted below the button and pushes the footer down; the column scrolls,
        // so it stays reachable on short screens.
        if (confirmSignOut) {
            Spacer(Modifier.height(12.dp))
            // onAction clears the flag before calling onSignOut, so the banner is already closed
            // if this screen stays on display afterwards.
            Banner(
                text = "Signing out clears the cached messages on this phone.",
                actionLabel = "Sign out",
                onAction = { confirmSignOut = false; onSignOut() },
                onDismiss = { confirmSignOut = false },
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "Maple Welfare 0.1.0 · built for the welfare team",
            style = TextStyle(fontFamily = Body, color = Muted, fontSize = 11.5.sp),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(34.dp))
    }
}

/**
 * Puts the caller's modifier first, so a weight passed from the parent Row sizes the whole rounded
 * tile. The value is drawn above its uppercased label.
 */
@Composable
private fun Counter(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Card)
            .border(1.dp, Line, RoundedCornerShape(18.dp))
            .padding(vertical = 15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            style = TextStyle(fontFamily = Display, color = OliveDeep, fontSize = 23.sp,
                fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(3.dp))
        Text(
            label.uppercase(),
            style = TextStyle(color = Muted, fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp),
        )
    }
}

/**
 * The label takes weight(1f), so it gets all the width left over after the fixed-width value
 * column.
 */
@Composable
private fun SettingRow(label: String, value: String, last: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label, modifier = Modifier.weight(1f),
                style = TextStyle(color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
            )
            // Fixed width so a long value is ellipsised instead of growing the row.
            Text(
                value,
                modifier = Modifier.width(168.dp),
                style = TextStyle(color = Muted, fontSize = 13.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
            )
        }
        // Draws a 1dp divider inset 16dp from the start under every row except one flagged last.
        if (!last) Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(Line))
    }
}
