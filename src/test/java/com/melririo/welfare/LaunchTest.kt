/*
 * Launches MainActivity through its own compose rule instead of the AppTest base, so no chat
 * server starts and no session is cleared first; it prints every text on the first screen and
 * checks the sign-in form's labels.
 */
package com.melririo.welfare

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android would, from the manifest's launcher activity, and prints its first screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun firstScreenIsSignIn() {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
        println("First screen:\n  " + texts.joinToString("\n  "))
        for (label in listOf("SERVER", "USERNAME", "PASSWORD", "Sign in")) {
            // useUnmergedTree also finds labels nested inside merged nodes such as the button.
            compose.onNodeWithText(label, useUnmergedTree = true).assertIsDisplayed()
        }
    }
}
