/*
 * Serializable paged response listing RcUserRow entries, with total, count, offset and a success
 * flag.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode and success stays false unless it is sent.
 */
@Serializable
data class UsersListResponse(
    val users: List<RcUserRow> = emptyList(),
    val total: Int = 0,
    val count: Int = 0,
    val offset: Int = 0,
    val success: Boolean = false,
)
