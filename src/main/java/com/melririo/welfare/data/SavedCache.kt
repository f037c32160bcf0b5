/*
 * Serializable holder for a list of rid strings, empty when absent.
 */
package com.melririo.welfare.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedCache(
    val rids: List<String> = emptyList()
)
