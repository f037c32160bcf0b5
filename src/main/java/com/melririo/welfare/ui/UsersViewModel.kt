/*
 * Exposes users, loading, saving, error and notice as state flows that a screen observes while it
 * calls load() and register(). Both actions run in viewModelScope, read the current session first,
 * and stop with a sign-in error when the session is not signed in. A successful register() sets
 * the notice, calls the caller's callback, and then refreshes the list through load(). Failures on
 * either path become readable text through describe() and stay in error until consumeError() or a
 * later success clears them.
 */
package com.melririo.welfare.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melririo.welfare.WelfareApp
import com.melririo.welfare.data.NewUserRequest
import com.melririo.welfare.data.RcException
import com.melririo.welfare.data.RcUserRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.IOException

// Loads the users visible to the signed-in account, sorted by name, and
// registers new users with that session.
class UsersViewModel(private val app: WelfareApp) : ViewModel() {

    private val _users = MutableStateFlow<List<RcUserRow>>(emptyList())
    val users: StateFlow<List<RcUserRow>> = _users

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // A registration confirmation to show once, cleared by consumeNotice().
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /**
     * Starts loading on creation, so the list fills without the screen asking for it.
     */
    init {
        load()
    }

    fun load() {
        // Ignores a call while a previous load is still in progress.
        if (_loading.value) return
        viewModelScope.launch {
            _loading.value = true
            try {
                val s = app.sessions.current()
                if (!s.signedIn) {
                    _error.value = "Sign in first."
                    // Keeps the current list as it is; the finally block still clears loading.
                    return@launch
                }
                // Sorts by display name, ignoring case, and falls back to the username when the
                // name is blank. For example, the name "bob", a blank name with username "Al", and
                // the name "Carl" sort as "al", "bob", "carl".
                _users.value = app.client.users(s.token, s.userId).users
                    .sortedBy { it.name.lowercase().ifBlank { it.username.lowercase() } }
                _error.value = null
            } catch (t: Throwable) {
                _error.value = describe(t)
            } finally {
                _loading.value = false
            }
        }
    }

    fun register(
        name: String,
        username: String,
        email: String,
        password: String,
        mustChangePassword: Boolean,
        onCreated: () -> Unit,
    ) {
        // Ignores a second submit while a save is running.
        if (_saving.value) return
        viewModelScope.launch {
            _saving.value = true
            // Clears any earlier confirmation so that a stale one is not shown during this
            // attempt.
            _notice.value = null
            try {
                val s = app.sessions.current()
                if (!s.signedIn) {
                    _error.value = "Sign in first."
                    return@launch
                }
                // Normalizes the handle, so " @Jane.Doe " becomes "jane.doe". Only one leading "@"
                // is removed, and this form is both sent to the server and used as the fallback in
                // the notice.
                val handle = username.trim().removePrefix("@").lowercase()
                val created = app.client.createUser(
                    s.token, s.userId,
                    NewUserRequest(
                        name = name.trim(),
                        username = handle,
                        email = email.trim(),
                        password = password,
                        verified = true,
                        roles = listOf("user"),
                        joinDefaultChannels = true,
                        requirePasswordChange = mustChangePassword,
                        sendWelcomeEmail = false,
                        active = true,
                    ),
                )
                _error.value = null
                // Prefers the name and username the server returned, and uses the entered values
                // when those come back blank.
                _notice.value =
                    "${created.name.ifBlank { name.trim() }} (@${created.username.ifBlank { handle }}) is registered. " +
                        "Hand them the password you set so they can sign in on the phone or the web."
                onCreated()
                // The refresh runs after the callback and is skipped if a load is already running.
                load()
            } catch (t: Throwable) {
                _error.value = describe(t)
            } finally {
                _saving.value = false
            }
        }
    }

    fun consumeError() { _error.value = null }
    fun consumeNotice() { _notice.value = null }

    /**
     * Codes 401 and 403 get permission messages, and other RcException codes show their own
     * message. Network IOExceptions get a connectivity hint, and anything else shows its message
     * or a generic fallback.
     */
    private fun describe(t: Throwable): String = when (t) {
        is RcException ->
            if (t.code == 401)
                "Your account is not allowed to register users (admin only), or the session expired."
            else if (t.code == 403)
                "Your account is not allowed to register users."
            else t.message
        is IOException -> "Can't reach the server. Check your connection."
        else -> t.message ?: "Something went wrong."
    }

    companion object {
        /**
         * Lets a ViewModelProvider build this view model with the app instance, whose sessions and
         * client it uses.
         */
        fun factory(app: WelfareApp): ViewModelProvider.Factory =
            viewModelFactory { initializer { UsersViewModel(app) } }
    }
}
