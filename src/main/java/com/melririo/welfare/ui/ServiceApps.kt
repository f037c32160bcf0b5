/*
 * Defines the service apps shown as rounded pill buttons and the composables that draw them.
 * ServiceStrip puts an optional leading item and then one ServicePill per app in a horizontally
 * scrolling row, and passes the tapped app to onOpen. ServicePill and UsersPill both hand off to
 * AppPill, which builds a clipped, filled text pill that can have a border and can be clickable.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melririo.welfare.ui.theme.Cream
import com.melririo.welfare.ui.theme.Olive

/**
 * Same colour as the easychurch background, and easychurch is the one app ServicePill draws
 * without this border.
 */
private val PillOutline = Color(0xFFFAF8F4)

// Apps hosted under the ops prefix are entered through the shared ops sign-on.
val ServiceApp.usesOpsSso: Boolean
    get() = url.startsWith(OPS_PREFIX)

/**
 * Example: the ops app's url starts with OPS_PREFIX, so it opens at the fixed enter URL, while
 * innova keeps its own url. The check is a plain text prefix match.
 */
val ServiceApp.entryUrl: String
    get() = if (usesOpsSso) "https://welfare.example/ops/enter" else url

private const val OPS_PREFIX = "https://welfare.example/ops"

val serviceApps = listOf(
    ServiceApp("easychurch", "Easy Church", "https://welfare.example", Color(0xFFFAF8F4), Color(0xFF653332)),
    ServiceApp("innova", "Innova", "https://portal.example", Color(0xFF653332), Color(0xFFFFFFFF)),
    ServiceApp("ops", "OPERATIONS", "https://welfare.example/ops/", Color(0xFF1B7F5A), Color(0xFFFFFFFF)),
    ServiceApp("share", "COMMUNITY SHARE", "https://share.example", Color(0xFF0C729D), Color(0xFFFFFFFF)),
    ServiceApp("modler", "BIBLE SCHOOL", "https://mission.example/school/", Color(0xFF0A5A7C), Color(0xFFFFFFFF)),
)

/**
 * A null onClick gives a pill that shows but cannot be tapped.
 */
@Composable
fun ServicePill(
    app: ServiceApp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) = AppPill(
    label = app.label,
    background = app.background,
    foreground = app.foreground,
    modifier = modifier,
    outlined = app.key != "easychurch",
    onClickLabel = "Open ${app.label}",
    onClick = onClick,
)

@Composable
fun UsersPill(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = AppPill(
    label = "USERS",
    background = Olive,
    foreground = Cream,
    modifier = modifier,
    outlined = false,
    onClickLabel = "Open users and registration",
    onClick = onClick,
)

@Composable
fun ServiceStrip(
    apps: List<ServiceApp>,
    onOpen: (ServiceApp) -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
) = Row(
    modifier = modifier.horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
) {
    // The leading item sits inside the scrolling Row, so it scrolls away with the apps.
    leading?.invoke()
    apps.forEach { ServicePill(it, onClick = { onOpen(it) }) }
}

@Composable
fun AppPill(
    label: String,
    background: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    outlined: Boolean = true,
    onClickLabel: String = "Open $label",
    onClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(50)
    // Clipping comes before background so the fill follows the rounded shape. Clickable is added
    // after clipping, so the press ripple stays inside it.
    var pillModifier = modifier
        .clip(shape)
        .background(background)
        .then(if (outlined) Modifier.border(1.dp, PillOutline, shape) else Modifier)
    if (onClick != null) pillModifier = pillModifier.clickable(onClickLabel = onClickLabel, onClick = onClick)

    // Padding is applied after clickable, so the whole padded pill, not just the text, responds to
    // taps.
    Text(
        text = label,
        style = TextStyle(
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            color = foreground,
        ),
        modifier = pillModifier.padding(horizontal = 13.dp, vertical = 7.dp),
    )
}
