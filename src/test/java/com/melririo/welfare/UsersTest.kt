/*
 * Tests the users list and the registration form reached from home, using the seeded accounts on
 * the chat server AppTest starts. users signs in and opens the list, waiting for a seeded user
 * that only appears once the list has loaded. fill then types into the last four settable fields,
 * which the form adds after the list's search field.
 */
package com.melririo.welfare

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7 and 8: the users list and registering a user. */
@RunWith(RobolectricTestRunner::class)
class UsersTest : AppTest() {

    private fun users(user: String = "mara", password: String = "harbour-7") {
        signIn(user, password)
        waitFor("care-team")
        tapLabel("Open users and registration")
        waitFor("Ines Hollow")
    }

    /** Fills the form's fields in order: name, username, email, password. */
    private fun fill(vararg values: String) {
        // Counting the fields on each call keeps the offset right however many text fields sit
        // above the form; the form's four are always the last four.
        val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size
        values.forEachIndexed { i, v -> compose.onAllNodes(hasSetTextAction())[fields - 4 + i].performTextInput(v) }
    }

    @Test fun listIsSortedByNameWithRoleAndInactiveAndSearches() {
        users()
        val shown = texts()
        // Filtering the shown texts to the three names keeps their on-screen order, which must be
        // alphabetical by name.
        assertEquals(listOf("Ines Hollow", "Mara Quill", "Tomas Reed"), shown.filter { it in setOf("Ines Hollow", "Mara Quill", "Tomas Reed") })
        assertTrue(shown.containsAll(listOf("ADMIN", "INACTIVE")))
        // The query is a partial email address and must still keep the matching user while hiding
        // the others.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("tomas@")
        waitGone("Ines Hollow")
        assertTrue("Tomas Reed" in texts())
        tapLabel("Back")
        waitFor("care-team")
        // Back to home must leave no user names from the list on screen.
        assertFalse("Ines Hollow" in texts())
    }

    @Test fun adminRegistersAUserAndTheListReloads() {
        users()
        tapLabel("Register a new user")
        waitFor("Register a user")
        val create = compose.onNode(hasClickLabel("Create user"))
        fill("Ada Finch", "ada", "ada@welfare.example", "123456")
        // A six-character password keeps Create user disabled; appending one more character to the
        // last field enables it.
        create.assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { n ->
            compose.onAllNodes(hasSetTextAction())[n - 1].performTextInput("7")
        }
        create.assertIsEnabled()
        tapLabel("Create user")
        waitFor("Ada Finch (@ada) is registered.", substring = true)
        waitFor("Ada Finch")
    }

    @Test fun takenUsernameShowsTheServersError() {
        users()
        tapLabel("Register a new user")
        // The username is already taken on the server, so its error text must be shown as it comes
        // back.
        fill("Tom Two", "tomas", "tom2@welfare.example", "1234567")
        tapLabel("Create user")
        waitFor("Username is already in use: tomas")
    }

    /**
     * A regular account can open the form, but the server refuses the registration and the app
     * shows its permission message.
     */
    @Test fun regularAccountGetsThePermissionMessage() {
        users("tomas", "lantern-4")
        tapLabel("Register a new user")
        fill("Ada Finch", "ada", "ada@welfare.example", "1234567")
        tapLabel("Create user")
        waitFor("Your account is not allowed to register users.")
    }
}
