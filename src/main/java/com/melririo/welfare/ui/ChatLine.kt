/*
 * The message list's rows form one sealed type, so each `when` over a line must handle all three
 * kinds: Day, Notice and Bubble.
 */
package com.melririo.welfare.ui

import com.melririo.welfare.data.Message

/** Things that appear in the message list — message bubbles plus day dividers and notices. */
sealed interface ChatLine {
    data class Day(val ms: Long) : ChatLine
    data class Notice(val ms: Long, val text: String) : ChatLine
    data class Bubble(
        val msg: Message,
        val mine: Boolean,
        /** First bubble in a run. */
        val first: Boolean,
        /** Last bubble in the run. */
        val last: Boolean,
    ) : ChatLine
}
