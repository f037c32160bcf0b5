/*
 * Gives every room picker row a null content type, whatever it holds.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RoomRow

// Default content type for room picker rows: none.
private object RoomPickerNoContentType : (RoomRow) -> Any? {
    override fun invoke(item: RoomRow): Nothing? = null
}
