/*
 * Declares app settings as observable Flows, each with a matching suspending setter. The
 * service-enabled flag is read through a function rather than a property, but it is still a Flow.
 */
package jp.pelrelin.pro.domain.repository

import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    val autoDeleteEnabled: Flow<Boolean>
    val autoDeleteDays: Flow<Int>
    val compressEnabled: Flow<Boolean>
    val autoTranscribe: Flow<Boolean>
    val transcriptionLanguage: Flow<String>
    fun getIsServiceEnabled(): Flow<Boolean>
    /**
     * This is the only nullable setting, yet its setter takes a non-null String, so this interface
     * cannot clear it back to null once it is set.
     */
    val preferredAudioSource: Flow<String?>
    val whisperModel: Flow<String>

    suspend fun setAutoDeleteEnabled(enabled: Boolean)
    suspend fun setAutoDeleteDays(days: Int)
    suspend fun setCompressEnabled(enabled: Boolean)
    suspend fun setAutoTranscribe(enabled: Boolean)
    suspend fun setTranscriptionLanguage(language: String)
    suspend fun setIsServiceEnabled(enabled: Boolean)
    suspend fun setPreferredAudioSource(source: String)
    suspend fun setWhisperModel(model: String)
}
