/*
 * Turns a per-row key function into an index-based one by reading the row from the captured list.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RoomRow

// Maps a list index to the key of the room row at that index.
private class RoomPickerKey(
    private val key: (RoomRow) -> Any,
    private val items: List<RoomRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
