/*
 * Holds a single composable list-item lambda that prints a muted 13sp notice with 20dp padding
 * when no room name matches the search. Because it is a val on an object, the same lambda instance
 * is reused instead of being rebuilt.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melririo.welfare.ui.theme.Muted

/** List item shown when the room search matches nothing. */
object HomeListItems {
    val noRoomsMatch: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No rooms match that name.",
            modifier = Modifier.padding(all = 20.dp),
            style = TextStyle(
                color = Muted,
                fontSize = 13.sp,
            ),
        )
    }
}
