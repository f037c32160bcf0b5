/*
 * Holds one message decoded by kotlinx.serialization; every field has a default, so JSON missing
 * any key still decodes.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * ts stays a raw JsonElement, so any JSON shape there decodes.
 */
@Serializable
data class Message(
    val _id: String = "",
    val rid: String = "",
    val ts: JsonElement? = null,
    val u: RcUser? = null,
    val msg: String = "",
    val t: String? = null,
    val groupable: Boolean? = null,
    val d: String? = null
)
