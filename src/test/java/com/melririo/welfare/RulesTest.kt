package com.melririo.welfare

import com.melririo.welfare.data.RcClient
import com.melririo.welfare.data.RoomRow
import com.melririo.welfare.ui.RoomFilter
import com.melririo.welfare.ui.applyFilters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the room jobs rest on: sync merge and sort, filters, and the history cache. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    private fun signedInRepository() = storeSession("mara", "harbour-7", "Mara Quill").let {
        app.useServer(chat.url)
        app.repository
    }

    @Test fun syncSortsAttentionFirstKeepsCachedRoomsAndAFullSyncDropsThem() = runBlocking {
        cacheFile("rooms.json").writeText("""{"rows":[{"rid":"r-old","t":"c","title":"Old hall","open":true}]}""")
        val repo = signedInRepository()
        // All unread: newest preview first; the cached room has no preview time and comes last.
        assertEquals(listOf("r-mara-tomas", "r-care", "r-general", "r-old"), repo.sync().map { it.rid })
        repo.markRead("r-mara-tomas")
        assertEquals(listOf("r-care", "r-general", "r-mara-tomas", "r-old"), repo.sync().map { it.rid })
        assertEquals(listOf("r-care", "r-general", "r-mara-tomas"), repo.sync(full = true).map { it.rid })
    }

    @Test fun filtersMatchKindUnreadAndSearchTitleOrPreview() {
        val rows = listOf(
            RoomRow("a", t = "c", title = "General", preview = "Mara: parcels at ten"),
            RoomRow("b", t = "p", title = "Care team", mentions = 1),
            RoomRow("c", t = "d", title = "Tomas Reed", alert = true),
        )
        assertEquals(listOf("a", "b"), rows.applyFilters("", RoomFilter.Channels).map { it.rid })
        assertEquals(listOf("c"), rows.applyFilters("", RoomFilter.Direct).map { it.rid })
        assertEquals(listOf("b", "c"), rows.applyFilters("", RoomFilter.Unread).map { it.rid })
        assertEquals(listOf("a"), rows.applyFilters("  PARCELS ", RoomFilter.All).map { it.rid })
        assertEquals(listOf("b"), rows.applyFilters("care", RoomFilter.Channels).map { it.rid })
    }

    @Test fun historyFetchesOnlyNewerMessagesAndKeepsTheNewest200() = runBlocking {
        // 200 cached messages, all older than the seeded ones; m2 is cached under its own id.
        val cached = (1..199).map { """{"_id":"old$it","rid":"r-general","ts":${1796083200000 + it * 1000L},"msg":"old $it"}""" } +
            """{"_id":"m2","rid":"r-general","ts":"2026-12-02T00:00:00.000Z","msg":"cached copy"}"""
        cacheFile("rooms").mkdirs()
        cacheFile("rooms/rgeneral.json").writeText("""{"rid":"r-general","messages":[${cached.joinToString(",")}]}""")
        val repo = signedInRepository()
        val all = repo.history("r-general", "c")
        assertEquals(200, all.size)
        // The five seeded messages newer than the cache push out the five oldest; m2 stays cached.
        assertEquals(listOf("old6", "old7"), all.take(2).map { it._id })
        assertEquals("cached copy", all.single { it._id == "m2" }.msg)
        assertEquals("m4", all.last()._id)
        assertEquals(all, repo.loadMessages("r-general"))
    }
}
