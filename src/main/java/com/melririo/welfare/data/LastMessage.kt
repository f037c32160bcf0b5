/*
 * Holds one decoded message; defaults let missing JSON keys still decode, and ts accepts any JSON
 * shape.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class LastMessage(
    val _id: String = "",
    val ts: JsonElement? = null,
    val msg: String? = null,
    val d: String? = null,
    val t: String? = null,
    val u: RcUser? = null
)
