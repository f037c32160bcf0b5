/*
 * Keeps a sign-in session in a preferences DataStore and exposes it as a flow of Session values.
 * signIn writes all six keys in one edit, setSince changes only the change cursor, and signOut
 * clears every key before writing the server address back. current returns the first value of that
 * flow, so it reflects the latest stored state.
 */
package com.melririo.welfare.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The preferences DataStore named melririo_session that SessionStore reads and writes.
internal val Context.sessionPrefs by preferencesDataStore(name = "melririo_session")

/** Persists the server, token and account in DataStore. */
class SessionStore(private val context: Context) {

    private val keyBase = stringPreferencesKey("base_url")
    private val keyToken = stringPreferencesKey("auth_token")
    private val keyUserId = stringPreferencesKey("user_id")
    private val keyUsername = stringPreferencesKey("username")
    private val keyName = stringPreferencesKey("display_name")
    private val keySince = longPreferencesKey("since")

    /**
     * Missing keys read as empty strings and since reads as 0L, so a store that was never signed
     * in yields an all-empty Session.
     */
    val flow: Flow<Session> = context.sessionPrefs.data.map { p ->
        Session(
            baseUrl = p[keyBase].orEmpty(),
            token = p[keyToken].orEmpty(),
            userId = p[keyUserId].orEmpty(),
            username = p[keyUsername].orEmpty(),
            displayName = p[keyName].orEmpty(),
            since = p[keySince] ?: 0L,
        )
    }

    suspend fun current(): Session = flow.first()

    /** Store a fresh sign-in. Resets the change cursor to 0. */
    suspend fun signIn(base: String, token: String, userId: String, username: String, name: String) {
        context.sessionPrefs.edit { p ->
            p[keyBase] = base.trimEnd('/')
            p[keyToken] = token
            p[keyUserId] = userId
            p[keyUsername] = username
            p[keyName] = name
            p[keySince] = 0L
        }
    }

    suspend fun setSince(value: Long) {
        context.sessionPrefs.edit { it[keySince] = value }
    }

    /** Sign out but keep the server address. */
    suspend fun signOut() {
        // Read before the clear, which wipes this key too; a blank address is not written back.
        val base = current().baseUrl
        context.sessionPrefs.edit { it.clear() }
        if (base.isNotBlank()) context.sessionPrefs.edit { it[keyBase] = base }
    }
}
