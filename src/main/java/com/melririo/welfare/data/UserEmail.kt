/*
 * Serializable email record holding an address and a verified flag; both have defaults, so absent
 * keys still decode.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class UserEmail(
    val address: String = "",
    val verified: Boolean = false,
)
