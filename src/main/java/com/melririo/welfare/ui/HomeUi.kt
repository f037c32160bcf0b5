/*
 * Home screen state: room rows plus unread-room and mention counts, empty or zero by default.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RoomRow

data class HomeUi(
    val rows: List<RoomRow> = emptyList(),
    val unreadRooms: Int = 0,
    val mentions: Int = 0,
)
