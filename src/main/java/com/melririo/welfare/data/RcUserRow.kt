/*
 * Holds one user record for kotlinx.serialization to encode and decode.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key still decodes; active falls back to true.
 */
@Serializable
data class RcUserRow(
    val _id: String = "",
    val name: String = "",
    val username: String = "",
    val emails: List<UserEmail> = emptyList(),
    val roles: List<String> = emptyList(),
    val active: Boolean = true,
    val status: String = "",
)
