/*
 * A service app's key, label, URL, and background and foreground colours.
 */
package com.melririo.welfare.ui

import androidx.compose.ui.graphics.Color

data class ServiceApp(
    val key: String,
    val label: String,
    val url: String,
    val background: Color,
    val foreground: Color,
)
