/*
 * Room-list filter options, each carrying the label text it shows.
 */
package com.melririo.welfare.ui

enum class RoomFilter(val label: String) { All("All"), Channels("Channels"), Direct("Direct"), Unread("Unread") }
