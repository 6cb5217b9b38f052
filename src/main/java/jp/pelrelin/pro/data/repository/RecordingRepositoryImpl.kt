/*
 * Serves call recordings to the domain layer from the recording, transcription and tag DAOs,
 * turning each stored row into a Recording with its transcription text and tags attached. List
 * queries come back as Flows and are remapped on every emission. Search merges two DAO queries
 * into one deduplicated, newest-first list. Deletion removes the audio file from disk before the
 * database row.
 */
package jp.pelrelin.pro.data.repository

import android.util.Log

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import jp.pelrelin.pro.data.db.dao.RecordingDao
import jp.pelrelin.pro.data.db.dao.TagDao
import jp.pelrelin.pro.data.db.dao.TranscriptionDao
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.data.db.entity.TranscriptionEntity
import jp.pelrelin.pro.domain.model.CallType
import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.domain.model.Tag
import jp.pelrelin.pro.domain.model.TranscriptionStatus
import jp.pelrelin.pro.domain.repository.RecordingRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class RecordingRepositoryImpl @Inject constructor(
    private val recordingDao: RecordingDao,
    private val transcriptionDao: TranscriptionDao,
    private val tagDao: TagDao
) : RecordingRepository {

    /**
     * Every emitted list is remapped row by row, so each emission runs one transcription lookup
     * and one tag lookup per recording.
     */
    override fun getAllRecordings(): Flow<List<Recording>> {
        return recordingDao.getAllRecordings().map { entities ->
            entities.map { mapEntityToDomain(it) }
        }
    }

    override suspend fun getById(id: Long): Recording? {
        return recordingDao.getById(id)?.let { entity ->
            mapEntityToDomain(entity)
        }
    }

    /**
     * Returns the stored entity unmapped, unlike getById.
     */
    override suspend fun getByCallId(callId: String): RecordingEntity? {
        return recordingDao.getByCallId(callId)
    }

    override suspend fun insertRecording(entity: RecordingEntity): Long {
        return recordingDao.insert(entity)
    }

    /**
     * Rows are matched by callId here, not by the numeric id.
     */
    override suspend fun updateRecordingOnComplete(callId: String, durationMs: Long, audioSource: String, fileSizeBytes: Long) {
        recordingDao.updateOnComplete(callId, durationMs, audioSource, fileSizeBytes)
    }

    override suspend fun updateTranscriptionStatus(callId: String, status: String) {
        recordingDao.updateTranscriptionStatus(callId, status)
    }

    override suspend fun saveTranscription(entity: TranscriptionEntity) {
        transcriptionDao.insert(entity)
    }

    override suspend fun deleteRecording(id: Long) {
        // An unknown id returns early, so no file is touched.
        val entity = recordingDao.getById(id) ?: return
        // 録音ファイルを削除
        try {
            val file = File(entity.filePath)
            // The Boolean result of delete is ignored, so a file that fails to delete without
            // throwing goes unlogged.
            if (file.exists()) file.delete()
        } catch (e: Exception) {
            Log.w("RecordingRepo", "録音ファイルの削除に失敗: ${entity.filePath}", e)
        }
        recordingDao.delete(entity)
    }

    override fun searchRecordings(query: String): Flow<List<Recording>> {
        // 文字起こし全文検索 と 連絡先検索 を統合
        val transcriptionResults = recordingDao.searchByTranscription(query)
        val contactResults = recordingDao.searchByContactInfo(query)
        // combine emits only after both queries have produced a list, then again whenever either
        // one changes.
        return combine(
            transcriptionResults,
            contactResults
        ) { transcriptionMatches, contactMatches ->
            val allEntities = transcriptionMatches + contactMatches
            // For example, transcription matches with ids 3 and 5 plus contact matches with ids 5
            // and 7 give ids 3, 5 and 7, each kept once (the first occurrence wins), then ordered
            // newest timestamp first.
            allEntities.distinctBy { it.id }.sortedByDescending { it.timestamp }.map { mapEntityToDomain(it) }
        }
    }

    override fun getRecordingsByTag(tagId: Long): Flow<List<Recording>> {
        return recordingDao.getRecordingsByTag(tagId).map { entities ->
            entities.map { mapEntityToDomain(it) }
        }
    }

    override suspend fun toggleStar(id: Long) {
        // A missing id leaves everything unchanged; otherwise the starred flag read here is
        // inverted and written back.
        val entity = recordingDao.getById(id)
        if (entity != null) {
            recordingDao.updateStarred(id, !entity.isStarred)
        }
    }

    override suspend fun updateMemo(id: Long, memo: String?) {
        recordingDao.updateMemo(id, memo)
    }

    override suspend fun updateContactName(id: Long, contactName: String?) {
        recordingDao.updateContactName(id, contactName)
    }

    private suspend fun mapEntityToDomain(entity: RecordingEntity): Recording {
        // With no transcription row, transcriptionText becomes null.
        val transcription = transcriptionDao.getByRecordingId(entity.id)
        // first() takes a one-time snapshot of the tags at mapping time; later tag changes do not
        // flow into this Recording.
        val tags = tagDao.getTagsForRecording(entity.id).first().map { tagEntity ->
            Tag(id = tagEntity.id, name = tagEntity.name, color = tagEntity.color)
        }
        return Recording(
            id = entity.id,
            callId = entity.callId,
            filePath = entity.filePath,
            durationMs = entity.durationMs,
            phoneNumber = entity.phoneNumber,
            contactName = entity.contactName,
            callType = CallType.fromString(entity.callType),
            isLineCall = entity.isLineCall,
            timestamp = entity.timestamp,
            transcriptionStatus = TranscriptionStatus.fromString(entity.transcriptionStatus),
            audioSource = entity.audioSource,
            fileSizeBytes = entity.fileSizeBytes,
            isStarred = entity.isStarred,
            transcriptionText = transcription?.fullText,
            tags = tags,
            folderId = entity.folderId,
            memo = entity.memo
        )
    }
}
