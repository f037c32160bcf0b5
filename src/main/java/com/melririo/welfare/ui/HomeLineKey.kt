/*
 * Adapts a per-line key function to an index-based one by reading the line from the captured list.
 */
package com.melririo.welfare.ui

// Maps a list index to the key of the home line at that index.
private class HomeLineKey(
    private val key: (HomeLine) -> Any,
    private val items: List<HomeLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
