/*
 * Captures the user list so that a lazy list item slot can draw the UserCell for any index;
 * indexes outside the list throw.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melririo.welfare.data.RcUserRow

// Renders the user cell for the item at the given list index.
class ItemContent(private val items: List<RcUserRow>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        UserCell(items[index])
    }
}
