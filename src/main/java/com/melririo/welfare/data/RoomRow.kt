/*
 * One room as the home list shows it and as rooms.json caches it. t is the room type
 * ("c" channel, "p" private group, "d" direct); the screens read it as kind.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class RoomRow(
    val rid: String,
    val t: String = "c",
    val title: String = "",
    val preview: String = "",
    val previewTs: Long = 0L,
    val unread: Int = 0,
    val alert: Boolean = false,
    val mentions: Int = 0,
    val open: Boolean = true,
    val members: Int = 0,
) {
    val kind: String get() = t
}
