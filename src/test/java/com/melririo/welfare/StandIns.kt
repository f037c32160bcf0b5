package com.melririo.welfare

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melririo.welfare.data.RcClient
import com.melririo.welfare.data.SessionStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** A stand-in from stubs/ started on a free port for one test. */
class StandIn(script: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder("node", "stubs/$script", "0", *args).redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
    override fun close() { process.destroy() }
}

/** Starts the chat stand-in, launches MainActivity and drives its screens. */
abstract class AppTest {
    @get:Rule val compose: ComposeTestRule = createEmptyComposeRule()
    val app: WelfareApp get() = ApplicationProvider.getApplicationContext()
    lateinit var chat: StandIn
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startChat() {
        chat = StandIn("chat-server.js")
        // No release stand-in unless a test starts one: the chat stand-in answers 404 for the manifest.
        System.setProperty("welfare.releases", chat.url)
        runBlocking { SessionStore(app).signOut() }
    }

    @After fun stopChat() {
        scenario?.close()
        chat.close()
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** A token for [user] straight from the stand-in, for tests that start signed in. */
    fun storeSession(user: String, password: String, name: String) = runBlocking {
        val login = RcClient(chat.url).login(user, password)
        SessionStore(app).signIn(chat.url, login.authToken, login.userId, user, name)
    }

    fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for a condition outside the UI, letting the main looper run in between. */
    fun settle(condition: () -> Boolean) = compose.waitUntil(15_000) { texts(); condition() }

    fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    fun hasClickLabel(label: String) = SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    fun tapLabel(label: String) = compose.onNode(hasClickLabel(label)).also { runCatching { it.performScrollTo() } }.performClick()

    fun longPress(text: String) = compose.onNode(hasClickAction() and hasText(text)).performTouchInput { longClick() }

    /** The stand-in's own view of [user]'s subscription to [rid]. */
    fun serverSub(rid: String, user: String = "mara", password: String = "harbour-7") = runBlocking {
        val c = RcClient(chat.url)
        val login = c.login(user, password)
        c.subscriptions(login.authToken, login.userId, null).single { it.rid == rid }
    }

    /** Tomas posts [text] to [rid] straight on the stand-in. */
    fun sendAsTomas(rid: String, text: String) = runBlocking {
        val c = RcClient(chat.url)
        val tomas = c.login("tomas", "lantern-4")
        c.send(tomas.authToken, tomas.userId, rid, text)
    }

    /** Taps the control showing [text], scrolling it into view first where it sits in a scrolling column. */
    fun tap(text: String) = compose.onNode(hasClickAction() and hasText(text)).also { runCatching { it.performScrollTo() } }.performClick()

    fun type(field: Int, value: String) = compose.onAllNodes(hasSetTextAction())[field].performTextInput(value)

    fun signIn(user: String = "mara", password: String = "harbour-7", start: Boolean = true) {
        if (start) launch()
        waitFor("SERVER")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, chat.url)
        type(1, user)
        type(2, password)
        tap("Sign in")
    }

    /** The last intent that the app handed to another app. */
    fun startedIntent(): Intent? = shadowOf(app).nextStartedActivity

    fun cacheFile(name: String) = File(app.filesDir, name)
}
