/*
 * Decoded reply, where missing fields default to a null user and success false.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class NewUserResponse(
    val user: RcUserRow? = null,
    val success: Boolean = false,
)
