/*
 * Turns a per-row content type function into an index-based one; indices must lie within items,
 * because get throws otherwise.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RoomRow

// Maps a list index to the content type of the room row at that index.
private class RoomPickerContentType(
    private val contentType: (RoomRow) -> Any?,
    private val items: List<RoomRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
