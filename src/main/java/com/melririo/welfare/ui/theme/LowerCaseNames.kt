/*
 * Lower-case names for the palette and the two font families, as the screens import them.
 */
package com.melririo.welfare.ui.theme

val paper = Paper
val card = Card
val ink = Ink
val muted = Muted
val line = Line
val lineStrong = LineStrong
val olive = Olive
val oliveDeep = OliveDeep
val oliveTint = OliveTint
val cream = Cream
val clay = Clay
val clayTint = ClayTint
val presenceOnline = PresenceOnline

val display = Display
val body = Body
