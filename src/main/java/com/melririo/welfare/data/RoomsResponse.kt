/*
 * Serializable room update and remove lists plus a success flag; absent fields decode as empty or
 * false.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class RoomsResponse(
    val update: List<RoomInfo> = emptyList(),
    val remove: List<RoomInfo> = emptyList(),
    val success: Boolean = false
)
