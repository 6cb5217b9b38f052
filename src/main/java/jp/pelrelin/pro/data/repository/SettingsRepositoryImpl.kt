/*
 * Exposes the app's preference flows and setters under the SettingsRepository interface without
 * changing any value on the way.
 */
package jp.pelrelin.pro.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.data.preferences.AppPreferences
import jp.pelrelin.pro.domain.repository.SettingsRepository
import kotlinx.coroutines.flow.Flow

/**
 * Passes every setting straight through to AppPreferences.
 */
@Singleton
class SettingsRepositoryImpl @Inject constructor(
    private val appPreferences: AppPreferences
) : SettingsRepository {

    /**
     * Each property holds the AppPreferences flow object itself, taken once at construction, so
     * collectors here see every later write made through either class.
     */
    override val autoDeleteEnabled: Flow<Boolean> = appPreferences.autoDeleteEnabled
    override val autoDeleteDays: Flow<Int> = appPreferences.autoDeleteDays
    override val compressEnabled: Flow<Boolean> = appPreferences.compressEnabled
    override val autoTranscribe: Flow<Boolean> = appPreferences.autoTranscribe
    override val transcriptionLanguage: Flow<String> = appPreferences.transcriptionLanguage
    /**
     * Unlike the other settings this one is a function, but each call returns the same preference
     * flow.
     */
    override fun getIsServiceEnabled(): Flow<Boolean> = appPreferences.isServiceEnabled
    /**
     * The nullable flow is passed through as it is, while the matching setter below takes a
     * non-null string.
     */
    override val preferredAudioSource: Flow<String?> = appPreferences.preferredAudioSource
    override val whisperModel: Flow<String> = appPreferences.whisperModel

    /**
     * Each setter suspends until the AppPreferences call finishes and returns whatever that call
     * returns.
     */
    override suspend fun setAutoDeleteEnabled(enabled: Boolean) = appPreferences.setAutoDeleteEnabled(enabled)
    override suspend fun setAutoDeleteDays(days: Int) = appPreferences.setAutoDeleteDays(days)
    override suspend fun setCompressEnabled(enabled: Boolean) = appPreferences.setCompressEnabled(enabled)
    override suspend fun setAutoTranscribe(enabled: Boolean) = appPreferences.setAutoTranscribe(enabled)
    override suspend fun setTranscriptionLanguage(language: String) = appPreferences.setTranscriptionLanguage(language)
    /**
     * The names differ here: setIsServiceEnabled forwards to setServiceEnabled.
     */
    override suspend fun setIsServiceEnabled(enabled: Boolean) = appPreferences.setServiceEnabled(enabled)
    override suspend fun setPreferredAudioSource(source: String) = appPreferences.setPreferredAudioSource(source)
    override suspend fun setWhisperModel(model: String) = appPreferences.setWhisperModel(model)
}
