/*
 * Serializable payload with a single rid field, which has no default and must be present.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class ReadRequest(val rid: String)
