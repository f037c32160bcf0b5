/*
 * Drives the Apps tab and the in-app web apps through the UI on Robolectric, signed in against the
 * chat server AppTest starts. Tests find controls by visible text or click label, then check the
 * rendered texts, the intent handed to another app, or the WebView's shadow state. appsTab is the
 * shared entry point and must run before stat, which reads the Apps tab's label and value pairs
 * from the current text list.
 */
package com.melririo.welfare

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9 and 11: the Apps tab and the service apps. */
@RunWith(RobolectricTestRunner::class)
class AppsTest : AppTest() {

    private fun appsTab() {
        signIn()
        waitFor("care-team")
        tap("Apps")
        waitFor("Cached conversations")
    }

    /**
     * Relies on each stat's value being the text right after its label in semantics order; if the
     * label is absent, indexOf gives -1 and the first text on screen comes back.
     */
    private fun stat(label: String): String = texts().let { it[it.indexOf(label) + 1] }

    @Test fun appsTabShowsServerAndCacheAndRebuildsIt() {
        appsTab()
        assertTrue(texts().containsAll(listOf(chat.url, "mara")))
        // Nothing is cached right after sign-in; opening care-team and re-syncing below is what
        // brings the count to 1.
        assertEquals("0", stat("Cached conversations"))
        tap("Rooms")
        tap("care-team")
        waitFor("Write a message…")
        tapLabel("Back")
        tap("Apps")
        waitFor("Cached conversations")
        // The stats are reread after each visible sync.
        tap("Re-sync now")
        // waitUntil polls because the re-sync runs asynchronously and the stats update only when
        // it finishes.
        compose.waitUntil(15_000) { stat("Cached conversations") == "1" }
        tap("Rebuild cache")
        // Both conditions are polled together: Rebuild cache empties the cached conversations back
        // to 0 and rooms.json must exist again afterwards.
        compose.waitUntil(15_000) { stat("Cached conversations") == "0" && cacheFile("rooms.json").exists() }
        tap("Open in browser")
        // startedIntent pops the next activity Robolectric recorded, so the browser intent must be
        // the first one the app started in this test.
        val intent = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(chat.url, intent.dataString)
    }

    @Test fun resyncFetchesWhatChangedOnTheServer() {
        appsTab()
        // The message is posted directly on the server, so the app only learns of it through the
        // re-sync tapped next.
        sendAsTomas("r-care", "Hale visit moved to Monday.")
        tap("Re-sync now")
        tap("Rooms")
        // substring = true lets the room row's preview carry the sender name before the text.
        waitFor("Tomas Reed: Hale visit moved to Monday.", substring = true)
    }

    /**
     * Walks the view tree depth-first from the decor view and returns the first WebView found; the
     * !! fails the test if none is attached.
     */
    private fun webView(): WebView {
        var web: WebView? = null
        scenario!!.onActivity { activity ->
            fun find(v: android.view.View): WebView? = v as? WebView
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            web = find(activity.window.decorView)
        }
        return web!!
    }

    @Test fun opsAppLoadsItsEntryAndHandsOverTheSession() {
        signIn()
        waitFor("care-team")
        tapLabel("Open OPERATIONS")
        waitFor("Done")
        val web = webView()
        assertEquals("https://welfare.example/ops/enter", shadowOf(web).lastLoadedUrl)
        // Robolectric does not run page loads, so onPageFinished is called by hand to trigger the
        // session hand-over script.
        shadowOf(web).webViewClient.onPageFinished(web, "https://welfare.example/ops/enter")
        val session = runBlocking { app.sessions.current() }
        // The script passes the stored userId and token as quoted strings and calls melririoEnter
        // only when the page defines it.
        assertEquals("window.melririoEnter && window.melririoEnter(\"${session.userId}\", \"${session.token}\")",
            shadowOf(web).lastEvaluatedJavascript)
        tap("Done")
        waitFor("care-team")
    }

    @Test fun appsTabPillOpensItsAppAndBackClosesIt() {
        appsTab()
        tapLabel("Open Innova")
        waitFor("Done")
        assertEquals("https://portal.example", shadowOf(webView()).lastLoadedUrl)
        // Back from the activity dispatcher must close the web app and return to the Apps tab it
        // was opened from.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Cached conversations")
    }
}
