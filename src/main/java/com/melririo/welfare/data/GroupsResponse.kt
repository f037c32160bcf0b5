/*
 * Serializable reply holding RoomInfo entries under groups; absent fields decode to an empty list
 * and false.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupsResponse(
    val groups: List<RoomInfo> = emptyList(),
    val success: Boolean = false
)
