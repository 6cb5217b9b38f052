package jp.pelrelin.pro.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per process: every AppPreferences instance reads and writes through it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
