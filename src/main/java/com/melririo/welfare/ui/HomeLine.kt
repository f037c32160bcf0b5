/*
 * Home list entries are either a titled header with a count or a room row that may be pinned.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RoomRow

sealed interface HomeLine {
    data class Head(val title: String, val count: Int) : HomeLine
    data class Item(val row: RoomRow, val pinned: Boolean) : HomeLine
}
