/*
 * Holds the app's state in state flows and drives it from coroutines in viewModelScope. Room rows
 * and saved ids come from the repository, the session is mirrored from the session store, and a
 * home view is derived by filtering rows by query and filter. Sign-in checks the credentials,
 * wipes the cache, stores the session, runs a full sync and starts a 20-second poll that calls
 * refresh silently; sign-out cancels that poll and clears the same state. Update checks fetch the
 * latest release, throttle automatic runs and hold the prompt back behind a snooze time. Every
 * failure is turned into short text by describe and shown through banner or authError.
 */
package com.melririo.welfare.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.melririo.welfare.BuildConfig
import com.melririo.welfare.WelfareApp
import com.melririo.welfare.data.CacheStats
import com.melririo.welfare.data.RcException
import com.melririo.welfare.data.Release
import com.melririo.welfare.data.RoomRow
import com.melririo.welfare.data.Session

import java.io.IOException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.SerializationException

/**
 * One source of truth for the app: the signed-in session, the cached room
 * list, the in-flight sync and the update check.
 */
class AppViewModel(private val app: WelfareApp) : ViewModel() {

    private val sessions = app.sessions

    private val _session = MutableStateFlow(Session())
    val session: StateFlow<Session> = _session

    private val _rows = MutableStateFlow<List<RoomRow>>(emptyList())
    val rows: StateFlow<List<RoomRow>> = _rows

    private val _saved = MutableStateFlow<Set<String>>(emptySet())
    val saved: StateFlow<Set<String>> = _saved

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query
    private val _filter = MutableStateFlow(RoomFilter.All)
    val filter: StateFlow<RoomFilter> = _filter

    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing

    // True only while the credentials in flight are being checked.
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    // Set when sign-in fails.
    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError

    /**
     * Recomputed whenever rows, query or filter changes. Eagerly keeps it current even with no
     * collector, so home always sees the latest filtered list.
     */
    val shown: StateFlow<List<RoomRow>> = combine(_rows, _query, _filter) { rows, query, filter ->
        rows.applyFilters(query, filter)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * rooms is the filtered list, but both counts run over all rows, so a search never changes the
     * unread or mention totals. A row with unread 0 but alert true still counts as unread.
     */
    val home: StateFlow<HomeUi> = combine(_rows, shown) { all, filtered ->
        HomeUi(
            rows = filtered,
            unreadRooms = all.count { it.unread > 0 || it.alert },
            mentions = all.sumOf { it.mentions },
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeUi())

    private val _banner = MutableStateFlow<String?>(null)
    val banner: StateFlow<String?> = _banner

    // Background sync loop while signed in.
    private var poll: Job? = null
    /**
     * Milliseconds of the last successful sync. 0 means none, and init seeds it from the stored
     * session's since.
     */
    private val _lastSync = MutableStateFlow(0L)
    val lastSync: StateFlow<Long> = _lastSync

    private val _stats = MutableStateFlow(CacheStats())
    val stats: StateFlow<CacheStats> = _stats

    // Newest published release, if it is newer than this build.
    private val _update = MutableStateFlow<Release?>(null)
    val update: StateFlow<Release?> = _update

    // Release to prompt for; a dismissal snoozes the prompt for a day.
    private val _prompt = MutableStateFlow<Release?>(null)
    val updatePrompt: StateFlow<Release?> = _prompt
    /**
     * Epoch milliseconds. 0 means no snooze, so any newer release prompts.
     */
    private var snoozedUntil = 0L

    // Time of the last successful update check. A manual check always runs
    // and reports its outcome; automatic checks are throttled to CHECK_MS.
    private val _updateChecking = MutableStateFlow(false)
    val updateChecking: StateFlow<Boolean> = _updateChecking
    /**
     * Only written after a successful fetch, so a failed automatic check leaves it unchanged and
     * the next automatic call tries again.
     */
    private val _updateChecked = MutableStateFlow(0L)
    val updateChecked: StateFlow<Long> = _updateChecked

    init {
        // Mirror session changes from the store.
        viewModelScope.launch {
            sessions.flow.collect { _session.value = it }
        }
        viewModelScope.launch {
            // Cached data is loaded before the session is read, so rows are on screen before any
            // sync replaces them. _session is also set here, ahead of refresh, because refresh
            // returns early unless it reports signedIn.
            _saved.value = app.repository.loadSaved()
            _rows.value = app.repository.loadRows()
            val s = sessions.current()
            _session.value = s
            _lastSync.value = s.since
            if (s.signedIn) {
                app.useServer(s.baseUrl)
                refresh()
                startPolling()
            }
        }
        checkForUpdate()
    }

    // Refresh when the app returns to the foreground: re-check for an update
    // and, if signed in, sync and resume polling.
    fun onResume() {
        checkForUpdate()
        if (_session.value.signedIn) {
            refresh()
            startPolling()
        }
    }

    fun setQuery(value: String) { _query.value = value }
    fun setFilter(value: RoomFilter) { _filter.value = value }
    fun consumeBanner() { _banner.value = null }
    fun consumeAuthError() { _authError.value = null }

    // Check the published release. On automatic checks failures are quiet and
    // throttled; a manual check reports the outcome into the banner.
    fun checkForUpdate(manual: Boolean = false) {
        // One check runs at a time; a second call during a check, manual or not, is dropped.
        if (_updateChecking.value) return
        val last = _updateChecked.value
        // Example: with the last check at 10:00 and a two-hour window (7,200,000 ms), an automatic
        // call at 11:00 returns here and one at 12:01 runs. last = 0 means never checked, so fresh
        // is false.
        val fresh = last > 0 && System.currentTimeMillis() - last < CHECK_MS
        if (!manual && fresh) return
        viewModelScope.launch {
            _updateChecking.value = true
            try {
                val release = app.releases.latest()
                val newer = release.usable && release.versionCode > BuildConfig.VERSION_CODE
                // update keeps a newer release even while snoozed; only the prompt below is held
                // back.
                _update.value = release.takeIf { newer }
                // Prompt only while not snoozed.
                _prompt.value = release.takeIf { newer && System.currentTimeMillis() > snoozedUntil }
                _updateChecked.value = System.currentTimeMillis()
                if (manual) {
                    _banner.value = if (newer) {
                        "MELRIRIO Welfare ${release.version} is ready to install."
                    } else {
                        "You are on the newest build."
                    }
                }
            } catch (e: Throwable) {
                // Automatic failures are swallowed, which leaves update and prompt as the last
                // successful check set them.
                if (manual) _banner.value = "Update check failed — ${describe(e)}"
            } finally {
                _updateChecking.value = false
            }
        }
    }

    // Snooze the nudge for a day. Further re-checks inside that window leave
    // the pop-up gated off until the window lapses.
    fun dismissUpdate() {
        snoozedUntil = System.currentTimeMillis() + SNOOZE_MS
        _prompt.value = null
    }

    fun downloadUrl(release: Release): String = app.releases.downloadUrl(release)

    fun refresh(full: Boolean = false, silent: Boolean = false) {
        // Ignored when signed out or while a visible sync runs. A silent call never sets _syncing,
        // so it does not block other calls.
        if (!_session.value.signedIn || _syncing.value) return
        viewModelScope.launch {
            if (!silent) _syncing.value = true
            try {
                _rows.value = app.repository.sync(full)
                _lastSync.value = System.currentTimeMillis()
                _banner.value = null
            } catch (e: Throwable) {
                // A silent poll failure only shows a banner when there is nothing cached to show;
                // a visible refresh always reports its failure.
                if (!silent || _rows.value.isEmpty()) _banner.value = describe(e)
            } finally {
                if (!silent) {
                    _syncing.value = false
                    // Stats are reread only after visible syncs, not on each poll.
                    _stats.value = app.repository.stats()
                }
            }
        }
    }

    // Mark a room read locally and, best-effort, on the server.
    fun markRead(rid: String) {
        viewModelScope.launch {
            // The local change is applied first so the UI clears at once; a server failure is
            // dropped by runCatching.
            _rows.value = _rows.value.map {
                if (it.rid == rid) it.copy(unread = 0, alert = false, mentions = 0) else it
            }
            runCatching { app.repository.markRead(rid) }
        }
    }

    fun resetCache() {
        viewModelScope.launch {
            app.repository.clear()
            _saved.value = emptySet()
            _rows.value = emptyList()
            _stats.value = CacheStats()
            // After a wipe, a signed-in user gets a full sync rather than an incremental one.
            if (_session.value.signedIn) refresh(full = true)
        }
    }

    fun toggleSave(rid: String) {
        viewModelScope.launch {
            val next = _saved.value.toMutableSet()
            // remove returns false when the id was absent, so this toggles: {a} with a gives {},
            // and {} with a gives {a}. A new set is assigned so the flow emits.
            if (!next.remove(rid)) next.add(rid)
            _saved.value = next
            app.repository.saveSaved(next)
        }
    }

    // Verify the credentials on the target server first. Only a successful
    // login clears the cache and stores the new session.
    fun signIn(server: String, username: String, password: String) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _authError.value = null
            try {
                // Nothing is cleared until login returns, so a wrong password keeps the old
                // session and cache.
                val client = app.useServer(server)
                val login = client.login(username.trim(), password)
                // The profile lookup is optional: on failure the trimmed typed username and an
                // empty name are stored.
                val me = runCatching { client.me(login.authToken, login.userId) }.getOrNull()
                // A new sign-in starts fresh — cached rows and saves do not carry over.
                app.repository.clear()
                _saved.value = emptySet()
                _rows.value = emptyList()
                sessions.signIn(
                    base = server,
                    token = login.authToken,
                    userId = login.userId,
                    username = me?.username ?: username.trim(),
                    name = me?.name.orEmpty(),
                )
                // Runs after the session is stored; any error from here on is also reported
                // through authError.
                _rows.value = app.repository.sync(full = true)
                _lastSync.value = System.currentTimeMillis()
                startPolling()
            } catch (e: Throwable) {
                _authError.value = describe(e)
            } finally {
                _busy.value = false
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // The poll is cancelled before clearing so a pending tick cannot sync into the emptied
            // cache.
            poll?.cancel()
            poll = null
            sessions.signOut()
            app.repository.clear()
            _rows.value = emptyList()
            _saved.value = emptySet()
            _stats.value = CacheStats()
            _lastSync.value = 0L
            _banner.value = null
        }
    }

    private fun startPolling() {
        // init, onResume and signIn all call this; the isActive check keeps a single loop running.
        if (poll?.isActive == true) return
        poll = viewModelScope.launch {
            while (true) {
                // Waits first, so the first poll lands 20 s after start. refresh returns early
                // once signed out, so a loop left running does nothing.
                delay(POLL_MS)
                refresh(silent = true)
            }
        }
    }

    /**
     * Maps errors to user text: 401 and 403 become a session-expired message, 404 a missing-room
     * message, and other RcException codes use their own message.
     */
    private fun describe(e: Throwable): String = when (e) {
        is RcException -> when (e.code) {
            401, 403 -> "Session expired — sign in again."
            404 -> "That room is not on this server."
            else -> e.message
        }
        is IOException -> "Can't reach the server. Check your connection."
        is SerializationException -> "The server sent something unexpected."
        else -> e.message ?: "Something went wrong."
    }

    companion object {
        /**
         * 20 seconds between silent syncs.
         */
        private const val POLL_MS = 20_000L

        // Minimum gap between automatic update checks; a manual check bypasses it.
        private const val CHECK_MS = 2 * 60 * 60 * 1000L

        // A dismissed nudge stays quiet for a day before it asks again.
        private const val SNOOZE_MS = 24 * 60 * 60 * 1000L

        /**
         * Lets the provider build the view model with the application object it reads its store,
         * repository and release source from.
         */
        fun factory(app: WelfareApp): ViewModelProvider.Factory = viewModelFactory {
            initializer { AppViewModel(app) }
        }
    }
}

/*
 * Rows pass through a lazy sequence, so each row meets the filter and then the search in one pass,
 * and the list keeps its input order.
 */

/** Apply the active filter, then the case-insensitive search on title and preview. */
fun List<RoomRow>.applyFilters(query: String, filter: RoomFilter): List<RoomRow> {
    // Trimming comes before lowercasing, so a query of "  Ops " matches any title containing
    // "ops", and a blank query becomes empty.
    val q = query.trim().lowercase()
    return asSequence()
        .filter {
            when (filter) {
                RoomFilter.All -> true
                RoomFilter.Channels -> it.kind != "d"
                RoomFilter.Direct -> it.kind == "d"
                // Any one signal is enough, so a row with unread 0 but mentions 2 still counts.
                RoomFilter.Unread -> it.unread > 0 || it.alert || it.mentions > 0
            }
        }
        .filter {
            q.isEmpty() ||
                it.title.lowercase().contains(q) ||
                it.preview.lowercase().contains(q)
        }
        .toList()
}
