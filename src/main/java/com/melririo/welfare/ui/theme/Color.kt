/*
 * Declares the app's fixed colour constants as top-level values. Each hex literal starts with FF,
 * so every colour is fully opaque. The theme builds its Material colour scheme from these values.
 */
package com.melririo.welfare.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Clay & Olive palette: warm off-white "paper", olive-green primary, clay accent, dark ink.
 */
val Paper = Color(0xFFFBF6EE)      // app background / paper
val PaperDeep = Color(0xFFF4EDE1)
val Card = Color(0xFFFFFFFF)
val Ink = Color(0xFF211C15)        // primary text
val InkSoft = Color(0xFF4A4238)
val Muted = Color(0xFF8A7F6E)
val Line = Color(0xFFEFE6D8)
val LineStrong = Color(0xFFE3D8C6)

val Olive = Color(0xFF4F5D2F)      // primary
val OliveDeep = Color(0xFF3B4622)
val OliveTint = Color(0xFFEDF0E4)
val Cream = Color(0xFFF4EFE4)      // on olive

val Clay = Color(0xFFC4622D)       // accent
val ClayDeep = Color(0xFFA34F22)
val ClayTint = Color(0xFFFAEBE0)

/**
 * Of these status colours, only Danger is mapped into the Material scheme, where it becomes the
 * error role.
 */
val PresenceOnline = Color(0xFF3E9B5F)
val PresenceAway = Color(0xFFB98A2E)
val Danger = Color(0xFF9C2B1E)     // error
