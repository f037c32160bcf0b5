/*
 * Serializable send result, where absent fields decode as no message and no success.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class SendResponse(
    val message: Message? = null,
    val success: Boolean = false,
)
