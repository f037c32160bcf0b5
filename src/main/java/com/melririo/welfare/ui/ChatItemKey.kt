/*
 * Adapts a per-line key function into an index-based lookup bound to one list.
 */
package com.melririo.welfare.ui

/** Maps a list index to the key of the item at that index. */
class ChatItemKey(
    private val key: (ChatLine) -> Any,
    private val items: List<ChatLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
