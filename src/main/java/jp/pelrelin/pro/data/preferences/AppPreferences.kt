/*
 * Keeps app settings in the Preferences DataStore reached through the given context: audio source,
 * Whisper model, transcription language, auto-transcribe, service switch, auto-delete,
 * compression, setup completion and last update-check time. Each setting has a read-only Flow that
 * maps every Preferences snapshot the store emits to one value, filling in a default when the key
 * is absent. Each setting also has a suspend setter that writes it inside an edit transaction.
 * Readers and writers share only the store, so a write reaches collectors of the matching Flow on
 * its next emission, and no call order is required.
 */
package jp.pelrelin.pro.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppPreferences(private val context: Context) {
    
    companion object {
        /**
         * These strings are the stored key names, so renaming one leaves values saved under the
         * old name unread, and the setting falls back to its default.
         */
        private val KEY_PREFERRED_AUDIO_SOURCE = stringPreferencesKey("preferred_audio_source")
        private val KEY_WHISPER_MODEL = stringPreferencesKey("whisper_model")
        private val KEY_AUTO_TRANSCRIBE = booleanPreferencesKey("auto_transcribe")
        private val KEY_IS_SERVICE_ENABLED = booleanPreferencesKey("is_service_enabled")
        private val KEY_AUTO_DELETE_ENABLED = booleanPreferencesKey("auto_delete_enabled")
        private val KEY_AUTO_DELETE_DAYS = intPreferencesKey("auto_delete_days")
        private val KEY_COMPRESS_ENABLED = booleanPreferencesKey("compress_enabled")
        private val KEY_TRANSCRIPTION_LANGUAGE = stringPreferencesKey("transcription_language")
        private val KEY_SETUP_COMPLETED = booleanPreferencesKey("setup_completed")
        private val KEY_LAST_UPDATE_CHECK = longPreferencesKey("last_update_check_timestamp")
        
        /**
         * Defaults are applied only when reading and are never written, so a key stays absent from
         * the store until its setter is called.
         */
        private const val DEFAULT_WHISPER_MODEL = "small-q5_1"
        private const val DEFAULT_AUTO_DELETE_DAYS = 90
        private const val DEFAULT_TRANSCRIPTION_LANGUAGE = "ja"
    }
    
    /**
     * Unlike the other settings, this one has no default: it emits null until a source is set and
     * again after it is cleared.
     */
    val preferredAudioSource: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[KEY_PREFERRED_AUDIO_SOURCE]
    }
    
    val whisperModel: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[KEY_WHISPER_MODEL] ?: DEFAULT_WHISPER_MODEL
    }
    
    /**
     * Reads true when the key has never been written, so this setting counts as on until it is
     * explicitly set to false.
     */
    val autoTranscribe: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_AUTO_TRANSCRIBE] ?: true
    }
    
    /**
     * Reads true when the key is absent, the same way autoTranscribe does.
     */
    val isServiceEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_IS_SERVICE_ENABLED] ?: true
    }
    
    /**
     * Reads false until set, so the day count below has no effect on its own while this is off.
     */
    val autoDeleteEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_AUTO_DELETE_ENABLED] ?: false
    }
    
    val autoDeleteDays: Flow<Int> = context.dataStore.data.map { preferences ->
        preferences[KEY_AUTO_DELETE_DAYS] ?: DEFAULT_AUTO_DELETE_DAYS
    }
    
    val compressEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_COMPRESS_ENABLED] ?: false
    }
    
    val transcriptionLanguage: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[KEY_TRANSCRIPTION_LANGUAGE] ?: DEFAULT_TRANSCRIPTION_LANGUAGE
    }
    
    val setupCompleted: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_SETUP_COMPLETED] ?: false
    }
    
    /**
     * Reads 0L until the first timestamp is saved, so before any check is recorded, subtracting
     * this value from a current timestamp gives that timestamp unchanged.
     */
    val lastUpdateCheckTimestamp: Flow<Long> = context.dataStore.data.map { preferences ->
        preferences[KEY_LAST_UPDATE_CHECK] ?: 0L
    }
    
    // A null source clears the stored preference
    suspend fun setPreferredAudioSource(source: String?) {
        // edit applies the lambda to a mutable copy of the preferences and commits it as one
        // transaction, suspending until the write finishes. Changes made inside the lambda are
        // therefore applied together or not at all.
        context.dataStore.edit { preferences ->
            if (source != null) {
                preferences[KEY_PREFERRED_AUDIO_SOURCE] = source
            } else {
                preferences.remove(KEY_PREFERRED_AUDIO_SOURCE)
            }
        }
    }
    
    suspend fun setWhisperModel(model: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_WHISPER_MODEL] = model
        }
    }
    
    suspend fun setAutoTranscribe(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_AUTO_TRANSCRIBE] = enabled
        }
    }
    
    suspend fun setServiceEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_IS_SERVICE_ENABLED] = enabled
        }
    }
    
    suspend fun setAutoDeleteEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_AUTO_DELETE_ENABLED] = enabled
        }
    }
    
    /**
     * The value is stored exactly as given, with no range check, so zero or negative day counts
     * are kept and read back unchanged.
     */
    suspend fun setAutoDeleteDays(days: Int) {
        context.dataStore.edit { preferences ->
            preferences[KEY_AUTO_DELETE_DAYS] = days
        }
    }
    
    suspend fun setCompressEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_COMPRESS_ENABLED] = enabled
        }
    }
    
    suspend fun setTranscriptionLanguage(language: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_TRANSCRIPTION_LANGUAGE] = language
        }
    }
    
    suspend fun setSetupCompleted(completed: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_SETUP_COMPLETED] = completed
        }
    }
    
    /**
     * The value is written as given and is not compared with the stored one, so an earlier
     * timestamp can replace a later one.
     */
    suspend fun setLastUpdateCheckTimestamp(timestamp: Long) {
        context.dataStore.edit { preferences ->
            preferences[KEY_LAST_UPDATE_CHECK] = timestamp
        }
    }
}
