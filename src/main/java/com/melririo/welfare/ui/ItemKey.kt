/*
 * Adapts a per-user key function to lookup by list index; indexes outside the list throw.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.RcUserRow

// Maps a list index to the key of the user at that position.
class ItemKey(
    private val key: (RcUserRow) -> Any?,
    private val items: List<RcUserRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
