/*
 * Converts JSON timestamp values to epoch milliseconds and formats milliseconds back into UTC ISO
 * strings.
 */
package com.melririo.welfare.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Missing or unparseable input yields 0L, and objects recurse into their $date or epochMillis
 * field.
 */
fun JsonElement?.toMillis(): Long = when (this) {
    null -> 0L
    is JsonPrimitive -> {
        val s = this.contentOrNull ?: return 0L
        val n = s.toLongOrNull()
        // Numbers below this threshold are treated as epoch seconds
        if (n != null) (if (n < 10_000_000_000L) n * 1000 else n) else runCatching {
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        }.getOrDefault(0L)
    }
    is JsonObject -> {
        val o = this["\$date"] ?: this["epochMillis"]
        o?.toMillis() ?: 0L
    }
    else -> 0L
}

/**
 * Zero or negative millis yield null, so toMillis' 0L fallback formats as absent.
 */
fun Long.toIso(): String? =
    if (this <= 0) null else OffsetDateTime.ofInstant(
        Instant.ofEpochMilli(this),
        ZoneOffset.UTC,
    ).toString()
