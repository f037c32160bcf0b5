/*
 * Serializable pair of user and password strings; both are required because neither has a default.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginPayload(
    val user: String,
    val password: String
)
