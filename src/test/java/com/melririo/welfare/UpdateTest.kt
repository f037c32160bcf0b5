/*
 * Checks the update prompt against a release host serving a temp folder: publish writes an APK
 * file and the update-android.json manifest naming it, and hostReleases starts the host and points
 * the welfare.releases property at it. Tests publish before launching so the first check finds the
 * manifest, and republish later to change what the next check reads. Prompt text, snoozing with
 * Later and the throttling of automatic checks are read back from the UI.
 */
package com.melririo.welfare

import android.content.Intent
import androidx.lifecycle.Lifecycle
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: the update check against the release stand-in, and its newer / snooze / throttle rules. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    private val folder = Files.createTempDirectory("releases").toFile()
    private var releases: StandIn? = null

    private fun publish(versionCode: Int, version: String) {
        // The content fixes the file size: for 0.3.0 it is 13 bytes, which the prompt shows as 13
        // B.
        val file = folder.resolve("welfare-$version.apk").apply { writeText("package $version") }
        folder.resolve("update-android.json").writeText(
            """{"versionCode":$versionCode,"version":"$version","notes":"Faster rooms.","size":${file.length()},"file":"${file.name}"}""",
        )
    }

    private fun hostReleases() {
        releases = StandIn("release-host.js", folder.path)
        System.setProperty("welfare.releases", releases!!.url)
    }

    @After fun stopReleases() { releases?.close() }

    @Test fun newerReleasePromptsAndUpdateNowOpensItsDownload() {
        publish(3, "0.3.0"); hostReleases()
        launch()
        waitFor("MELRIRIO Welfare 0.3.0")
        waitFor("Faster rooms.")
        waitFor("13 B · Android will ask you to confirm the install.")
        tap("Update now")
        val intent = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${releases!!.url}/welfare-0.3.0.apk", intent.dataString)
    }

    @Test fun laterSnoozesThePromptButAManualCheckStillReports() {
        publish(3, "0.3.0"); hostReleases()
        launch()
        waitFor("MELRIRIO Welfare 0.3.0")
        // Later hides the prompt; after sign-in a manual check still reports the release as a
        // message while the UPDATE AVAILABLE card stays snoozed.
        tap("Later")
        waitGone("MELRIRIO Welfare 0.3.0")
        signIn(start = false)
        waitFor("care-team")
        tap("Apps")
        tap("Check again")
        tap("Rooms")
        waitFor("MELRIRIO Welfare 0.3.0 is ready to install.")
        assertFalse("UPDATE AVAILABLE" in texts())
    }

    @Test fun automaticChecksAreThrottledAndManualOnesAreNot() {
        publish(2, "0.2.0"); hostReleases()
        signIn()
        waitFor("care-team")
        publish(4, "0.4.0")
        // Moving back to RESUMED runs the resume path that would check automatically; 0.4.0 must
        // not be reported because the check at sign-in was too recent.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        // A fixed sleep gives an unthrottled check time to show up, since waiting for a text
        // cannot prove its absence.
        Thread.sleep(1000)
        texts()
        assertFalse("UPDATE AVAILABLE" in texts())
        tap("Apps")
        // A manual check ignores the throttle and must find the newly published 0.4.0.
        tap("Check for updates")
        waitFor("MELRIRIO Welfare 0.4.0")
    }

    @Test fun notNewerReportsNewestBuildAndAHostDownReportsTheFailure() {
        publish(2, "0.2.0"); hostReleases()
        signIn()
        waitFor("care-team")
        tap("Apps")
        tap("Check for updates")
        tap("Rooms")
        waitFor("You are on the newest build.")
        // Closing the host makes the next manual check fail with the connection error text.
        releases!!.close()
        tap("Apps")
        tap("Check for updates")
        tap("Rooms")
        waitFor("Update check failed — Can't reach the server. Check your connection.")
    }
}
