/*
 * Renders the line at an index by sending each ChatLine subtype to DayDivider, NoticeLine or
 * Bubble, and only bubbles receive meName.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Composes the chat line at the given index: a day divider, a notice or a message bubble. */
class ChatItemContent(
    private val items: List<ChatLine>,
    private val meName: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Because ChatLine is sealed, this `when` must cover every subtype, so a new subtype will
        // not compile until it gets a branch here.
        when (val line = items[index]) {
            is ChatLine.Day -> DayDivider(line.ms)
            is ChatLine.Notice -> NoticeLine(line.text)
            is ChatLine.Bubble ->
                Bubble(line.msg, line.mine, line.first, line.last, meName)
        }
    }
}
