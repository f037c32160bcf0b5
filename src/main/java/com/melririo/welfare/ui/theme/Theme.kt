/*
 * Wraps content in a Material 3 theme built from the palette and type roles defined next to it.
 * The colour scheme is created once as a private light scheme, so every call gets the same colours
 * whatever the system setting.
 */
package com.melririo.welfare.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any role not named here keeps lightColorScheme's default. Surface and surfaceContainer both use
 * Card, so containers look the same as plain surfaces.
 */
private val ClayOliveScheme = lightColorScheme(
    primary = Olive,
    onPrimary = Cream,
    primaryContainer = OliveTint,
    onPrimaryContainer = OliveDeep,
    secondary = Clay,
    onSecondary = Color.White,
    secondaryContainer = ClayTint,
    onSecondaryContainer = ClayDeep,
    tertiary = OliveDeep,
    background = Paper,
    onBackground = Ink,
    surface = Card,
    onSurface = Ink,
    surfaceVariant = PaperDeep,
    onSurfaceVariant = Muted,
    error = Danger,
    onError = Color.White,
    outline = LineStrong,
    outlineVariant = Line,
    surfaceContainer = Card,
)

/**
 * Always uses the single light palette; the dark theme parameter is accepted but not applied.
 */
@Composable
fun MelririoWelfareTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // No shapes are passed here, so Material's default shapes apply.
    MaterialTheme(
        colorScheme = ClayOliveScheme,
        typography = AppTypography,
        content = content
    )
}
