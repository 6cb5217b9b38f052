package jp.pelrelin.pro.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import jp.pelrelin.pro.data.db.entity.TranscriptionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TranscriptionDao {
    /**
     * Null when none exists; the unique index on recording_id allows one row at most.
     */
    @Query("SELECT * FROM transcriptions WHERE recording_id = :recordingId LIMIT 1")
    suspend fun getByRecordingId(recordingId: Long): TranscriptionEntity?

    @Query("SELECT * FROM transcriptions WHERE recording_id = :recordingId LIMIT 1")
    fun observeByRecordingId(recordingId: Long): Flow<TranscriptionEntity?>

    /**
     * REPLACE overwrites a transcription with a conflicting key (id or recording_id); returns the
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(transcription: TranscriptionEntity): Long

    @Update
    suspend fun update(transcription: TranscriptionEntity)
}
