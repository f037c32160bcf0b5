/*
 * Serializable body describing one account to create, with credentials, role names and boolean
 * flags controlling account setup.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class NewUserRequest(
    val name: String,
    val username: String,
    val email: String,
    val password: String,
    val active: Boolean,
    val roles: List<String>,
    val joinDefaultChannels: Boolean,
    val requirePasswordChange: Boolean,
    val sendWelcomeEmail: Boolean,
    val verified: Boolean,
)
