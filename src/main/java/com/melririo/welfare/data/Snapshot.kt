/*
 * Serializable pair of a Long and RoomRow list, both defaulting empty.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent from input.
 */
@Serializable
internal data class Snapshot(val since: Long = 0L, val rows: List<RoomRow> = emptyList())
