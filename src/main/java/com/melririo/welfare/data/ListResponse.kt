/*
 * Decoded reply with updated and removed subscriptions; missing keys default to empty lists and
 * false.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class ListResponse(
    val update: List<Subscription> = emptyList(),
    val remove: List<Subscription> = emptyList(),
    val success: Boolean = false
)
