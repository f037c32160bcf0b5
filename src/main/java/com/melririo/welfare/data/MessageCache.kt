/*
 * Serializable record pairing an rid with fetched messages and fetch time.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageCache(
    val rid: String,
    val fetchedAt: Long = 0,
    val messages: List<Message> = emptyList(),
)
