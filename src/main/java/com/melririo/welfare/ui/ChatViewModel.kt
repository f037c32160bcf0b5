/*
 * Holds one room's message list, loading, sending and error state as flows for a screen to
 * collect. On creation it shows the stored messages, runs one visible fetch, and then starts a
 * loop that silently re-fetches every POLL_MS. The loop's job is kept in poll and cancelled in
 * onCleared. Sends and fetches both write the same thread flow, so a later fetch replaces a merged
 * send with whatever history returns. Failures become short text through describe and stay until
 * consumeError, a later successful send or a non-silent fetch clears them.
 */
package com.melririo.welfare.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.melririo.welfare.WelfareApp
import com.melririo.welfare.data.Message
import com.melririo.welfare.data.RcException
import com.melririo.welfare.data.toMillis

import java.io.IOException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Drives one room: the loaded thread, history fetches, sends, the 10-second
 * refresh, and a user-presentable error. The stored messages are shown first,
 * then replaced by the fetched history.
 */
class ChatViewModel(
    private val app: WelfareApp,
    private val rid: String,
    private val kind: String,
) : ViewModel() {

    private val _thread = MutableStateFlow<List<Message>>(emptyList())
    val thread: StateFlow<List<Message>> = _thread

    /** True while a non-silent history fetch is running; starts out true. */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending

    /** A user-presentable message to surface above the conversation. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private var poll: Job? = null

    init {
        viewModelScope.launch {
            // Stored messages are set before the first fetch so something shows while history
            // loads. The poll starts only after that fetch returns.
            _thread.value = app.repository.loadMessages(rid)
            fetch()
            poll = viewModelScope.launch {
                while (true) {
                    // The delay comes first, so the first silent fetch runs 10 seconds after the
                    // visible fetch ends.
                    delay(POLL_MS)
                    fetch(silent = true)
                }
            }
        }
    }

    /** Re-pull the history immediately. */
    fun retry() {
        viewModelScope.launch { fetch() }
    }

    /**
     * Send a message and, on success, merge the returned message into the thread
     * (ordered by timestamp) and call [onSent]. Ignored while blank or while another
     * send is in flight.
     */
    fun send(text: String, onSent: () -> Unit = {}) {
        val body = text.trim()
        // The _sending check blocks a second send while one is in flight. Text of only whitespace
        // trims to empty and is dropped.
        if (body.isEmpty() || _sending.value) return
        viewModelScope.launch {
            _sending.value = true
            try {
                val sent = app.repository.send(rid, body)
                // Any copy with the same _id is removed before appending, so a message a poll
                // already pulled is not doubled. For example, a thread of [a@1, b@3] plus a sent
                // c@2 becomes [a, c, b].
                _thread.value = (_thread.value.filterNot { it._id == sent._id } + sent)
                    .sortedBy { it.ts.toMillis() }
                _error.value = null
                onSent()
            } catch (e: Throwable) {
                _error.value = describe(e)
            } finally {
                _sending.value = false
            }
        }
    }

    fun consumeError() {
        _error.value = null
    }

    /**
     * Pull the history and overwrite what is shown. [silent] fetches neither raise
     * the loading flag nor clear the error on success. A failure only reports an
     * error when there is nothing to show.
     */
    private suspend fun fetch(silent: Boolean = false) {
        // Without a session there is nothing to fetch.
        if (!app.sessions.current().signedIn) {
            // Loading is cleared here too; otherwise its starting value of true would stay on
            // while signed out.
            _loading.value = false
            return
        }
        if (!silent) _loading.value = true
        try {
            _thread.value = app.repository.history(rid, kind)
            if (!silent) _error.value = null
        } catch (e: Throwable) {
            // When messages are already shown, a failed fetch keeps them and leaves any existing
            // error untouched.
            if (_thread.value.isEmpty()) _error.value = describe(e)
        } finally {
            _loading.value = false
        }
    }

    private fun describe(e: Throwable): String = when (e) {
        is RcException -> when (e.code) {
            // Both auth codes map to one sign-in prompt. Other codes pass the exception's own
            // message through.
            401, 403 -> "Session expired — sign in again."
            else -> e.message
        }
        is IOException -> "Can't reach the server, showing what is stored on this phone."
        else -> e.message ?: "Something went wrong."
    }

    override fun onCleared() {
        poll?.cancel()
        super.onCleared()
    }

    companion object {
        private const val POLL_MS = 10_000L

        fun factory(app: WelfareApp, rid: String, kind: String): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { ChatViewModel(app, rid, kind) }
            }
    }
}
