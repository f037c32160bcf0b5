/*
 * Holds one room record for kotlinx.serialization; every property has a default, so JSON lacking
 * any key still decodes.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * lm is kept as an untyped JsonElement, while lastMessage decodes into LastMessage; t falls back
 * to "c".
 */
@Serializable
data class RoomInfo(
    val _id: String = "",
    val t: String = "c",
    val name: String? = null,
    val fname: String? = null,
    val msgs: Int? = null,
    val usersCount: Int? = null,
    val lm: JsonElement? = null,
    val lastMessage: LastMessage? = null,
    val topic: String? = null
)
