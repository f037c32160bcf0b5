/*
 * Same shape as the groups reply, with rooms listed under the ims key instead.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class ImsResponse(
    val ims: List<RoomInfo> = emptyList(),
    val success: Boolean = false
)
