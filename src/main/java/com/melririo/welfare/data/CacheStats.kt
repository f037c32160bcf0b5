package com.melririo.welfare.data

/** Cache footprint: number of cached rooms and their size in bytes. */
data class CacheStats(val rooms: Int = 0, val bytes: Long = 0)
