/*
 * Defines two font families from bundled variable font files and the typography roles built from
 * them. The display, headline and titleLarge roles use the Display serif; the other titles, the
 * labels and the body roles use Body. Two private helpers turn plain float sizes into sp-based
 * TextStyles, so each role fits on one line. Roles left unset inherit Material's defaults.
 */
package com.melririo.welfare.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melririo.welfare.R

// Fraunces — the display serif.
// A single variable font file, selected by weight.
val Display = FontFamily(
    Font(R.font.fraunces_var, FontWeight.Normal),
    Font(R.font.fraunces_var, FontWeight.Medium),
    Font(R.font.fraunces_var, FontWeight.SemiBold),
    Font(R.font.fraunces_var, FontWeight.Bold),
    Font(R.font.fraunces_var, FontWeight.Normal, FontStyle.Italic),
)

// Manrope — the body font.
val Body = FontFamily(
    Font(R.font.manrope_var, FontWeight.Normal),
    Font(R.font.manrope_var, FontWeight.Medium),
    Font(R.font.manrope_var, FontWeight.SemiBold),
    Font(R.font.manrope_var, FontWeight.Bold),
    Font(R.font.manrope_var, FontWeight.ExtraBold),
)

/**
 * Size, line height and tracking are all given in sp. A negative track tightens letter spacing;
 * for example, displaySmall gets -0.5sp on a 30sp font with 34sp lines.
 */
private fun display(size: Float, line: Float, weight: FontWeight, track: Float = 0f) =
    TextStyle(fontFamily = Display, fontWeight = weight, fontSize = size.sp, lineHeight = line.sp, letterSpacing = track.sp)

/**
 * Works the same way as display but uses the Body family. The default track of 0f leaves letter
 * spacing unchanged, as for bodyLarge at 14.5sp on 21sp lines.
 */
private fun text(size: Float, line: Float, weight: FontWeight, track: Float = 0f) =
    TextStyle(fontFamily = Body, fontWeight = weight, fontSize = size.sp, lineHeight = line.sp, letterSpacing = track.sp)

/**
 * App type roles; roles not set here keep Material's defaults.
 */
val AppTypography = Typography(
    // Display — Fraunces.
    displaySmall = display(30f, 34f, FontWeight.SemiBold, track = -0.5f),
    headlineSmall = display(24f, 28f, FontWeight.SemiBold, track = -0.3f),
    titleLarge = display(19f, 24f, FontWeight.SemiBold, track = -0.2f),
    // Title & label — Manrope.
    titleMedium = text(15f, 20f, FontWeight.Bold, track = -0.1f),
    titleSmall = text(13.5f, 18f, FontWeight.Bold),
    labelLarge = text(13.5f, 18f, FontWeight.Bold),
    labelMedium = text(12.5f, 16f, FontWeight.Bold),
    labelSmall = text(11f, 14f, FontWeight.Bold, track = 0.8f),
    // Body — Manrope.
    bodyLarge = text(14.5f, 21f, FontWeight.Normal),
    bodyMedium = text(13f, 18f, FontWeight.Normal),
    bodySmall = text(12f, 16f, FontWeight.Medium),
)
