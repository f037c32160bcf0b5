/*
 * Rows pass through a lazy sequence, so each row meets the filter and then the search in one pass,
 * and the list keeps its input order.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RoomRow

/** Apply the active filter, then the case-insensitive search on title and preview. */
fun List<RoomRow>.applyFilters(query: String, filter: RoomFilter): List<RoomRow> {
    // Trimming comes before lowercasing, so a query of "  Ops " matches any title containing
    // "ops", and a blank query becomes empty.
    val q = query.trim().lowercase()
    return asSequence()
        .filter {
            when (filter) {
                RoomFilter.All -> true
                RoomFilter.Channels -> it.kind != "d"
                RoomFilter.Direct -> it.kind == "d"
                // Any one signal is enough, so a row with unread 0 but mentions 2 still counts.
                RoomFilter.Unread -> it.unread > 0 || it.alert || it.mentions > 0
            }
        }
        .filter {
            q.isEmpty() ||
                it.title.lowercase().contains(q) ||
                it.preview.lowercase().contains(q)
        }
        .toList()
}
