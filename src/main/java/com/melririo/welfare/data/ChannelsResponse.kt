package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable data class ChannelsResponse(
    val channels: List<RoomInfo> = emptyList(),
    val success: Boolean = false,
)
