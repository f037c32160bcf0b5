/*
 * Serializable message-list response; absent fields decode as an empty list and false.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val messages: List<Message> = emptyList(),
    val success: Boolean = false,
)
