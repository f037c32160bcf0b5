/*
 * Adapts a per-line content type function to an index-based one; get throws for an index outside
 * items.
 */
package com.melririo.welfare.ui

// Maps a list index to the content type of the home line at that index.
private class HomeLineContentType(
    private val contentType: (HomeLine) -> Any?,
    private val items: List<HomeLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
