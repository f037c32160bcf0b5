/*
 * Binds one row to the open callback as a no-argument action.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RoomRow

private class RoomPickerRowOpenAction(
    private val onOpen: (RoomRow) -> Unit,
    private val row: RoomRow,
) : () -> Unit {
    override fun invoke() {
        onOpen(row)
    }
}
