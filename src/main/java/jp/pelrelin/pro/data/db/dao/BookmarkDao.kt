/*
 * Room access to bookmarks within a recording. A recording's bookmarks are read as a Flow sorted
 * by playback position, and it re-emits whenever the table changes.
 */
package jp.pelrelin.pro.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import jp.pelrelin.pro.data.db.entity.BookmarkEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BookmarkDao {
    @Query("SELECT * FROM bookmarks WHERE recording_id = :recordingId ORDER BY position_ms ASC")
    fun getByRecordingId(recordingId: Long): Flow<List<BookmarkEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bookmark: BookmarkEntity): Long

    @Update
    suspend fun update(bookmark: BookmarkEntity)

    @Delete
    suspend fun delete(bookmark: BookmarkEntity)

    /**
     * Removes every bookmark of one recording in a single statement, whatever its position or
     * label.
     */
    @Query("DELETE FROM bookmarks WHERE recording_id = :recordingId")
    suspend fun deleteAllForRecording(recordingId: Long)
}
