/*
 * Keeps a disk cache of room rows, saved room ids and per-room message threads under the app's
 * files directory, and reconciles it with the server through the client. sync reads the session
 * and fetches subscriptions and room details changed since the stored watermark. It merges them
 * over the cached rows through toRoomRow, filters and sorts the result, then advances the
 * watermark and rewrites rooms.json. history and send merge messages into the room's own file,
 * dropping duplicate ids and sorting by timestamp. Most disk reads and writes are wrapped in
 * runCatching, so a missing or corrupt file reads as empty and a failed write is silently dropped.
 */
package com.melririo.welfare.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The synced, offline-first layer.
 *
 * Rooms live as JSON in one file; the messages of each room live in their own
 * file. Sync fetches subscriptions and rooms changed since the last sync and
 * merges them into the cache; message history is fetched from the newest cached
 * message onwards and merged into the room's cache.
 */
class WelfareRepository(
    private val context: Context,
    private val client: RcClient,
    private val sessions: SessionStore,
) {
    /**
     * ignoreUnknownKeys lets files holding extra fields still decode, and encodeDefaults writes
     * fields that hold their default values too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val roomsFile = File(context.filesDir, "rooms.json")
    private val savedFile = File(context.filesDir, "saved.json")
    /**
     * The directory is created once, when the repository is constructed.
     */
    private val msgDir = File(context.filesDir, "rooms").apply { mkdirs() }

    /** Rooms cached on disk — shown before (or without) the network. */
    suspend fun loadRows(): List<RoomRow> = runCatching {
        // A read or decode error is swallowed and yields an empty list, the same as a missing
        // file.
        if (!roomsFile.exists()) emptyList() else json.decodeFromString<Snapshot>(roomsFile.readText()).rows
    }.getOrDefault(emptyList())

    suspend fun loadMessages(rid: String): List<Message> = runCatching {
        val f = messageFile(rid)
        if (!f.exists()) emptyList() else json.decodeFromString<MessageCache>(f.readText()).messages
    }.getOrDefault(emptyList())

    private fun messageFile(rid: String): File {
        // Only letters, digits and underscores are kept, so separators and dots never reach the
        // file name; "a-b" and "ab" both map to ab.json.
        val safe = rid.filter { it.isLetterOrDigit() || it == '_' }
        return File(msgDir, "$safe.json")
    }

    suspend fun loadSaved(): Set<String> = runCatching {
        if (!savedFile.exists()) emptySet() else json.decodeFromString<SavedCache>(savedFile.readText()).rids.toSet()
    }.getOrDefault(emptySet())

    suspend fun saveSaved(rids: Set<String>) = runCatching {
        // The empty let discards the Result, so the function returns Unit and a failed write goes
        // unreported.
        savedFile.writeText(json.encodeToString(SavedCache(rids.toList())))
    }.let { }

    private suspend fun writeRows(rows: List<RoomRow>, since: Long) {
        // The watermark is stored beside the rows, but sync reads its watermark from the session
        // instead.
        runCatching { roomsFile.writeText(json.encodeToString(Snapshot(since, rows))) }
    }

    /**
     * Pull the room list from the server, merge into the cache, return the rows
     * to show. [full] ignores the cached watermark and re-fetches everything.
     * Returns the cached rows untouched when we're signed out.
     */
    suspend fun sync(full: Boolean = false): List<RoomRow> {
        val s = sessions.current()
        if (!s.signedIn) return loadRows()

        val now = System.currentTimeMillis()
        // A full sync forces 0, and a zero watermark becomes null so the client is given no lower
        // bound.
        val updatedSince = if (full) 0L else s.since
        val since = if (updatedSince > 0) updatedSince else null

        // Subscriptions decide which rooms get updated; room details only enrich them.
        val subs = client.subscriptions(s.token, s.userId, since)
        val details = client.rooms(s.token, s.userId, since)
        // associateBy keeps the last entry for each id, which is why the known rooms are appended
        // after the details.
        val byId: Map<String, RoomInfo> =
            // Known rooms are applied last so their values win over the listing.
            (details + client.knownRooms(s.token, s.userId)).associateBy { it._id }

        val existing: Map<String, RoomRow> =
            if (full) emptyMap() else loadRows().associateBy { it.rid }

        // Starting from the cached rows keeps rooms absent from this delta; a full sync starts
        // empty, so only rooms listed now remain.
        val merged = LinkedHashMap<String, RoomRow>(existing)
        for (sub in subs) {
            merged[sub.rid] = toRoomRow(sub, merged[sub.rid], byId[sub.rid])
        }

        // Keep rooms that are open or still need attention.
        val rows = merged.values
            .filter { it.open || it.unread > 0 || it.alert }
            .sortedWith(
                compareByDescending<RoomRow> { it.alert && it.unread > 0 }
                    .thenByDescending { it.previewTs }
                    .thenByDescending { it.title },
            )

        // The watermark is the time taken before the requests, so changes made during them are
        // fetched again next time.
        sessions.setSince(now)
        writeRows(rows, now)
        return rows
    }

    private fun toRoomRow(sub: Subscription, prev: RoomRow?, detail: RoomInfo?): RoomRow {
        val last = detail?.lastMessage
        // The display name is preferred, falling back to the username, or to empty text when there
        // is no last message.
        val speaker = last?.u?.name?.takeIf { it.isNotBlank() } ?: last?.u?.username.orEmpty()
        // The order is message text, then "Sent a file" when d is set, then a label for the system
        // type, then the cached preview; for example an empty msg with t "uj" gives "joined the
        // room".
        val msg = last?.msg?.takeIf { it.isNotBlank() }
            ?: if (last?.d?.isNotBlank() == true) "Sent a file" else when (last?.t) {
                "au" -> "added a user"
                "uj" -> "joined the room"
                "ru" -> "renamed the room"
                "mu" -> "muted a user"
                "rm" -> "removed a message"
                null -> null
                else -> null
            } ?: prev?.preview.orEmpty()
        // Taking the maximum with the cached value means the preview time never moves backwards.
        val ts = maxOf((last?.ts).toMillis(), (detail?.lm).toMillis(), prev?.previewTs ?: 0L)
        val title = when {
            // Direct rooms, of type "d", prefer fname; other rooms prefer name, and a blank result
            // falls back to the cached title.
            sub.t == "d" -> sub.fname?.takeIf { it.isNotBlank() } ?: sub.name
            else -> sub.name.takeIf { it.isNotBlank() } ?: sub.fname.orEmpty()
        }.ifBlank { prev?.title.orEmpty() }
        // Keep the server's unread count when present; otherwise keep the cached one.
        return RoomRow(
            rid = sub.rid,
            t = sub.t,
            title = title,
            preview = if (speaker.isNotBlank()) "$speaker: $msg" else msg,
            previewTs = ts,
            unread = sub.unread ?: prev?.unread ?: 0,
            alert = sub.alert ?: prev?.alert ?: false,
            mentions = (sub.userMentions ?: 0) + (sub.groupMentions ?: 0),
            open = sub.open ?: prev?.open ?: true,
            members = detail?.usersCount ?: prev?.members ?: 0,
        )
    }

    /**
     * Messages for a room, oldest first, reconciled with the server.
     *
     * Fetches messages newer than the newest cached one and stores the merged
     * thread (at most 200 messages), so the next open is instant. On a fetch
     * error the cache is returned, unless it is empty.
     */
    suspend fun history(rid: String, kind: String): List<Message> {
        val s = sessions.current()
        val cached = loadMessages(rid)
        if (!s.signedIn) return cached

        // The newest cached timestamp is the lower bound; an empty cache gives 0, hence null,
        // which asks for the first page.
        val newestKnown = cached.maxOfOrNull { it.ts.toMillis() } ?: 0L
        val since = if (newestKnown > 0) newestKnown else null
        val fresh = try {
            client.history(s.token, s.userId, rid, kind, since)
        } catch (e: RcException) {
            // Show what we have when there is one; a cold open needs the page.
            if (cached.isEmpty()) throw e else emptyList()
        }
        // When nothing new arrives, the file is not rewritten.
        if (fresh.isEmpty()) return cached

        // Cached messages come first, so distinctBy keeps the cached copy of a duplicate id;
        // takeLast keeps the newest 200 after sorting.
        val all = (cached + fresh).distinctBy { it._id }.sortedBy { it.ts.toMillis() }.takeLast(200)
        runCatching {
            messageFile(rid).writeText(
                json.encodeToString(MessageCache(rid, System.currentTimeMillis(), all)),
            )
        }
        return all
    }

    /** Mark a room read (server + local). */
    suspend fun markRead(rid: String) {
        val s = sessions.current()
        if (s.signedIn) {
            // The local rows are cleared before the server call, so they stay marked read even if
            // that call throws.
            val rows = loadRows().map { if (it.rid == rid) it.copy(unread = 0, alert = false, mentions = 0) else it }
            writeRows(rows, System.currentTimeMillis())
            client.markRead(s.token, s.userId, rid)
        }
    }

    suspend fun send(rid: String, text: String): Message {
        val s = sessions.current()
        val msg = client.send(s.token, s.userId, rid, text)
        // Append to the cached thread so it shows without a refetch.
        val all = (loadMessages(rid) + msg).distinctBy { it._id }.sortedBy { it.ts.toMillis() }
        // A failed write is ignored, and the sent message is still returned.
        runCatching { messageFile(rid).writeText(json.encodeToString(MessageCache(rid, System.currentTimeMillis(), all))) }
        return msg
    }

    suspend fun stats(): CacheStats = runCatching {
        val files = msgDir.listFiles()?.filter { it.isFile } ?: emptyList()
        // The count covers message files only; saved.json is not included in the byte total.
        val bytes = files.sumOf { it.length() } + if (roomsFile.exists()) roomsFile.length() else 0L
        CacheStats(files.size, bytes)
    }.getOrDefault(CacheStats(0, 0L))

    suspend fun clear() {
        runCatching { roomsFile.delete() }
        runCatching { savedFile.delete() }
        // This removes the rooms directory itself as well as the message files inside it, then
        // makes it again so later threads are still cached.
        runCatching { msgDir.deleteRecursively() }
        msgDir.mkdirs()
    }
}
