/*
 * Exercises the home room list, the room screen, sending and the Later list end to end against the
 * seeded chat data on the server AppTest starts. Tests mix UI actions with direct server calls:
 * sendAsTomas changes server state behind the app's back, serverSub reads the server's own unread
 * counts, and chat.close cuts the connection. Restarts close the scenario and call launch again,
 * so they check what survives in the app's files.
 */
package com.melririo.welfare

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.hasSetTextAction
import com.melririo.welfare.ui.formattedDay
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3 to 6: the home room list, opening a room, sending, and Later. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest : AppTest() {

    /**
     * Waits for care-team, the point at which the first sync has filled the home list.
     */
    private fun home() { signIn(); waitFor("care-team") }

    @Test fun homeShowsSectionsChipCountsBadgeAndMentions() {
        home()
        val shown = texts()
        assertTrue(shown.containsAll(listOf("CHANNELS", "DIRECT", "1 mention waiting for you")))
        // Channels, Direct and Unread chips count unread rooms; the Rooms tab badge counts them too.
        compose.onNode(hasClickAction() and hasText("Channels") and hasText("2")).assertExists()
        compose.onNode(hasClickAction() and hasText("Direct") and hasText("1")).assertExists()
        // Unread is 3, the 2 unread channels plus 1 unread direct room; the Rooms tab badge
        // carries the same count.
        compose.onNode(hasClickAction() and hasText("Unread") and hasText("3")).assertExists()
        compose.onNode(hasClickAction() and hasText("Rooms") and hasText("3")).assertExists()
        tap("Direct")
        waitGone("care-team")
        assertTrue("Tomas Reed" in texts())
        tap("All")
        // The first settable field on home is the search; the query keeps only rooms whose title
        // or preview contains it, hiding the channels but not the direct room.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("van keys")
        waitGone("care-team")
        assertTrue("Tomas Reed" in texts())
        assertFalse("general" in texts())
    }

    @Test fun pullToRefreshSyncsAndAFailureShowsRetry() {
        home()
        sendAsTomas("r-general", "Second visit booked for Thursday.")
        // Swiping down triggers a sync that picks up the message posted on the server; after
        // chat.close the same swipe must surface the error with Retry.
        compose.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }
        waitFor("Tomas Reed: Second visit booked for Thursday.", substring = true)
        chat.close()
        compose.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }
        waitFor("Can't reach the server. Check your connection.")
        compose.onNode(hasClickAction() and hasText("Retry")).assertExists()
    }

    @Test fun pickerOpensARoomWithDividersNoticesAndGroupedBubbles() {
        home()
        tapLabel("Start a conversation")
        waitFor("Find a room")
        compose.onAllNodes(hasClickAction() and hasText("general")).onLast().performClick()
        waitFor("Leaving now with the van.")
        val shown = texts()
        // Expected divider texts come from formattedDay on the same instants, so they match
        // whatever zone and locale the app formats with.
        for (day in listOf("2026-12-20T09:00:00Z", "2026-12-21T14:30:00Z")) {
            assertTrue(Instant.parse(day).toEpochMilli().formattedDay() in shown)
        }
        // Two joins at the same moment give two notices.
        assertEquals(2, shown.count { it == "joined the room" })
        // Tomas's two messages a minute apart form one run with one name; the next day starts another.
        assertEquals(2, shown.count { it == "Tomas Reed" })
        // Opening the room must mark it read on the server, not only locally.
        assertEquals(0, serverSub("r-general").unread)
    }

    @Test fun reopeningARoomFetchesNewerMessagesThroughTheHistoryFallback() {
        chat.close()
        // The extra argument makes the server refuse the query route, so after the relaunch newer
        // messages can only arrive through the history fallback.
        chat = StandIn("chat-server.js", "stubs/chat-data.json", "refuse-query")
        home()
        tap("general")
        waitFor("Leaving now with the van.")
        sendAsTomas("r-general", "Second visit booked for Thursday.")
        // Closing and relaunching keeps the cached history in files, so only the message sent
        // after it has to come from the server.
        scenario?.close()
        launch()
        tap("general")
        waitFor("Today")
        // The new message may sit below the visible part of the list, so it is scrolled to rather
        // than waited for.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Second visit booked for Thursday."))
    }

    @Test fun sendingAddsTheMessageHereAndOnTheServer() {
        home()
        tap("care-team")
        waitFor("Write a message…")
        val composer = compose.onNode(hasSetTextAction())
        // Spaces alone must keep Send disabled; the next input appends to them, and the bubble is
        // later matched exactly, so the sent text must come out without them.
        composer.performTextInput("   ")
        compose.onNode(hasClickLabel("Send message")).assertIsNotEnabled()
        composer.performTextInput("Checked, all fine.")
        tapLabel("Send message")
        waitFor("Checked, all fine.")
        // Sending raises the other account's unread count to 1, read through that account's own
        // login.
        assertEquals(1, serverSub("r-care", "tomas", "lantern-4").unread)
        chat.close()
        composer.performTextInput("Also the van.")
        tapLabel("Send message")
        // With the server closed the send fails and the room falls back to the messages stored on
        // the phone.
        waitFor("Can't reach the server, showing what is stored on this phone.")
    }

    @Test fun laterSavesFromHomeAndRoomAndSurvivesARestart() {
        home()
        // A long press on home toggles a room in Later, which makes the FAVOURITES section appear.
        longPress("general")
        waitFor("FAVOURITES")
        tap("care-team")
        tapLabel("Save for Later")
        waitFor("◆ Later")
        tapLabel("Back")
        tap("Later")
        waitFor("general")
        assertTrue("care-team" in texts())
        // The relaunch checks that Later is stored on the phone; the final long press takes
        // care-team out again while general stays.
        scenario?.close()
        launch()
        tap("Later")
        waitFor("care-team")
        longPress("care-team")
        waitGone("care-team")
        assertTrue("general" in texts())
    }
}
