/*
 * Serializable pair of rid and msg, both required with no defaults.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class SendRequest(
    val rid: String,
    val msg: String
)
