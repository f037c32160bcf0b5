/*
 * Binds a per-line content-type function to one list for index lookups, and a null type, such as
 * ChatItemNoType returns, passes through.
 */
package com.melririo.welfare.ui

/** Maps a list index to the content type of the item at that index. */
class ChatItemContentType(
    private val contentType: (ChatLine) -> Any?,
    private val items: List<ChatLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
