/*
 * Declares the preferences DataStore named melririo_session that SessionStore reads and writes.
 */
@file:JvmName("SessionStoreKt")

package com.melririo.welfare.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionPrefs by preferencesDataStore(name = "melririo_session")
