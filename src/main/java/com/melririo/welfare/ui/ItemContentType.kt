/*
 * Adapts a per-user content-type function to lookup by list index, passing each list entry to that
 * function.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RcUserRow

// Maps a list index to the content type of the user at that position.
class ItemContentType(
    private val contentType: (RcUserRow?) -> Any?,
    private val items: List<RcUserRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
