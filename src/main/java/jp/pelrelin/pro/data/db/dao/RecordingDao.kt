/*
 * Room access to the recordings table. Lists come back as Flows ordered newest first by
 * recording_start_time, and they re-query when the recordings table, or a table they join,
 * changes. Single lookups, edits and statistics are suspend functions. Rows are addressed either
 * by id or by call_id. Single-column UPDATE queries change one field without rewriting the whole
 * entity.
 */
package jp.pelrelin.pro.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingDao {
    @Query("SELECT * FROM recordings ORDER BY recording_start_time DESC")
    fun getAllRecordings(): Flow<List<RecordingEntity>>

    @Query("SELECT * FROM recordings WHERE id = :id")
    suspend fun getById(id: Long): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE call_id = :callId LIMIT 1")
    suspend fun getByCallId(callId: String): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE recording_start_time BETWEEN :startMs AND :endMs ORDER BY recording_start_time DESC")
    fun getByDateRange(startMs: Long, endMs: Long): Flow<List<RecordingEntity>>

    /**
     * Room stores Boolean as INTEGER 0/1, so 1 selects starred rows; updateStarred writes the same
     * encoding.
     */
    @Query("SELECT * FROM recordings WHERE is_starred = 1 ORDER BY recording_start_time DESC")
    fun getStarredRecordings(): Flow<List<RecordingEntity>>

    /**
     * Substring match where % and _ in query act as wildcards. A recording has at most one
     * transcription row (unique recording_id), so it appears once.
     */
    @Query("SELECT recordings.* FROM recordings JOIN transcriptions ON recordings.id = transcriptions.recording_id WHERE transcriptions.text_content LIKE '%' || :query || '%' ORDER BY recordings.recording_start_time DESC")
    fun searchByTranscription(query: String): Flow<List<RecordingEntity>>

    /**
     * A row matches if either column matches. A NULL contact_name makes its LIKE null, so such
     * rows can still match through phone_number. An empty keyword gives '%%', which matches every
     * row with a non-null phone_number or contact_name.
     */
    @Query("SELECT * FROM recordings WHERE phone_number LIKE '%' || :keyword || '%' OR contact_name LIKE '%' || :keyword || '%' ORDER BY recording_start_time DESC")
    fun searchByContactInfo(keyword: String): Flow<List<RecordingEntity>>

    /**
     * REPLACE deletes any row with a conflicting key before inserting, so reinserting an existing
     * id overwrites that row; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(recording: RecordingEntity): Long

    @Update
    suspend fun update(recording: RecordingEntity)

    @Delete
    suspend fun delete(recording: RecordingEntity)

    @Query("UPDATE recordings SET is_starred = :isStarred WHERE id = :id")
    suspend fun updateStarred(id: Long, isStarred: Boolean)

    @Query("UPDATE recordings SET contact_name = :contactName WHERE id = :id")
    suspend fun updateContactName(id: Long, contactName: String?)

    @Query("UPDATE recordings SET memo = :memo WHERE id = :id")
    suspend fun updateMemo(id: Long, memo: String?)

    /**
     * Keyed by call_id rather than id. If no row has that call_id, nothing changes and no error is
     * raised.
     */
    @Query("UPDATE recordings SET transcription_status = :status WHERE call_id = :callId")
    suspend fun updateTranscriptionStatus(callId: String, status: String)

    /**
     * Fills in the measured fields for the row with this call_id and sets transcription_status to
     * 'queued' in the same statement.
     */
    @Query("UPDATE recordings SET duration_ms = :durationMs, audio_source = :audioSource, file_size_bytes = :fileSizeBytes, transcription_status = 'queued' WHERE call_id = :callId")
    suspend fun updateOnComplete(
        callId: String,
        durationMs: Long,
        audioSource: String,
        fileSizeBytes: Long
    )

    @Query("SELECT recordings.* FROM recordings JOIN recording_tag_cross_ref ON recordings.id = recording_tag_cross_ref.recording_id WHERE recording_tag_cross_ref.tag_id = :tagId ORDER BY recordings.recording_start_time DESC")
    fun getRecordingsByTag(tagId: Long): Flow<List<RecordingEntity>>

    /**
     * SQL SUM over zero rows is NULL, hence Long?: an empty table gives null, not 0.
     * getTotalFileSize behaves the same way.
     */
    @Query("SELECT SUM(duration_ms) FROM recordings")
    suspend fun getTotalDurationMs(): Long?

    @Query("SELECT COUNT(*) FROM recordings")
    suspend fun getTotalCount(): Int

    /**
     * Returns one CallTypeCount per distinct call_type; the alias count maps onto the count field.
     */
    @Query("SELECT call_type, COUNT(*) as count FROM recordings GROUP BY call_type")
    suspend fun getCallTypeCounts(): List<CallTypeCount>

    @Query("SELECT SUM(file_size_bytes) FROM recordings")
    suspend fun getTotalFileSize(): Long?

    // Folder support
    @Query("SELECT * FROM recordings WHERE folder_id = :folderId ORDER BY recording_start_time DESC")
    fun getByFolder(folderId: Long): Flow<List<RecordingEntity>>

    /**
     * Passing null clears folder_id, taking the recording out of any folder.
     */
    @Query("UPDATE recordings SET folder_id = :folderId WHERE id = :recordingId")
    suspend fun updateFolder(recordingId: Long, folderId: Long?)

    @Query("SELECT COUNT(*) FROM recordings WHERE folder_id = :folderId")
    suspend fun getRecordingCountByFolder(folderId: Long): Int
}
