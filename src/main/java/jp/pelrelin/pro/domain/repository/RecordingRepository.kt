/*
 * Declares recording storage for the domain layer. List reads return Flows so callers can keep
 * observing changes, while single lookups and all writes are suspending calls. Both domain
 * Recording and data-layer entity types cross this boundary.
 */
package jp.pelrelin.pro.domain.repository

import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.data.db.entity.TranscriptionEntity
import jp.pelrelin.pro.domain.model.Recording
import kotlinx.coroutines.flow.Flow

interface RecordingRepository {
    fun getAllRecordings(): Flow<List<Recording>>
    fun getRecordingsByTag(tagId: Long): Flow<List<Recording>>
    fun searchRecordings(query: String): Flow<List<Recording>>
    suspend fun getById(id: Long): Recording?
    suspend fun getByCallId(callId: String): RecordingEntity?
    suspend fun insertRecording(entity: RecordingEntity): Long
    suspend fun updateRecordingOnComplete(callId: String, durationMs: Long, audioSource: String, fileSizeBytes: Long)
    suspend fun updateTranscriptionStatus(callId: String, status: String)
    suspend fun updateContactName(id: Long, contactName: String?)
    suspend fun toggleStar(id: Long)
    suspend fun updateMemo(id: Long, memo: String?)
    suspend fun deleteRecording(id: Long)
    suspend fun saveTranscription(entity: TranscriptionEntity)
}
