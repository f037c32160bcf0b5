/*
 * Serializable user record whose fields all default, so decoding tolerates missing keys.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

/**
 * Status fields default to "offline" rather than empty.
 */
@Serializable
data class RcUser(
    val _id: String = "",
    val username: String = "",
    val name: String = "",
    val status: String = "offline",
    val statusConnection: String = "offline",
)
