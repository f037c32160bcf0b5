/*
 * Covers signing in, the stored session at launch, the Me tab and signing out, each through the UI
 * against the chat server AppTest starts. A launch shows the sign-in form because AppTest signs
 * out before each test, unless the test first stores a session with storeSession.
 */
package com.melririo.welfare

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2 and 12: sign in, stay signed in, the Me tab and sign out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    @Test fun signInShowsTheSeededRooms() {
        signIn()
        waitFor("care-team")
        assertTrue(texts().containsAll(listOf("Mara Quill", "general", "care-team", "Tomas Reed", "CHANNELS", "DIRECT")))
    }

    @Test fun wrongPasswordShowsTheServersErrorAndStays() {
        signIn(password = "not-it")
        waitFor("Incorrect username or password.")
        assertTrue("SERVER" in texts())
        // A failed attempt must leave no session stored, not just keep the form on screen.
        assertFalse(runBlocking { app.sessions.current().signedIn })
    }

    @Test fun signInStaysDisabledWhileUsernameOrPasswordIsBlank() {
        launch()
        waitFor("SERVER")
        val button = compose.onNode(hasClickAction() and hasText("Sign in"))
        button.assertIsNotEnabled()
        // type indexes the settable fields in order: 0 server, 1 username, 2 password; a password
        // of only spaces counts as blank.
        type(1, "mara")
        button.assertIsNotEnabled()
        type(2, "   ")
        button.assertIsNotEnabled()
        type(2, "x")
        button.assertIsEnabled()
    }

    @Test fun storedSessionShowsTheCacheThenSyncsWithItsOwnServer() {
        storeSession("mara", "harbour-7", "Mara Quill")
        // The cached room must show first from rooms.json, then care-team arrives from a sync that
        // has to use the server stored with the session.
        cacheFile("rooms.json").writeText("""{"since":0,"rows":[{"rid":"r-old","t":"c","title":"Old hall","open":true}]}""")
        launch()
        waitFor("Old hall")
        waitFor("care-team")
        assertEquals(chat.url, app.currentBase())
    }

    @Test fun meTabShowsTheAccountAndSignOutAsksFirst() {
        signIn()
        waitFor("care-team")
        tap("Me")
        waitFor("@mara")
        val shown = texts()
        assertTrue(chat.url.removePrefix("http://") in shown)
        // Counters: three rooms, three of them unread, none kept for later.
        val at = shown.indexOf("ROOMS")
        // Each counter's number precedes its label, so the slice starts one text before ROOMS.
        assertEquals(listOf("3", "ROOMS", "3", "UNREAD", "0", "LATER"), shown.subList(at - 1, at + 5))
        tap("Sign out")
        waitFor("Signing out clears the cached messages on this phone.")
        assertTrue("@mara" in texts())
        // Index 1 picks the confirmation button in the prompt rather than the Sign out button on
        // the Me tab behind it.
        compose.onAllNodes(hasClickAction() and hasText("Sign out"))[1].performClick()
        waitFor("SERVER")
        // Removal of rooms.json is polled because it may finish after the sign-in form is back.
        settle { !cacheFile("rooms.json").exists() }
    }
}
