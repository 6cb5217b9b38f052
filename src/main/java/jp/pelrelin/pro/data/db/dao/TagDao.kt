/*
 * Room access to tags and the recording_tag_cross_ref link table that ties tags to recordings
 * many-to-many. Tags are listed by name. A recording's tags are found by joining through the link
 * table, and links are added or removed one pair at a time.
 */
package jp.pelrelin.pro.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import jp.pelrelin.pro.data.db.entity.RecordingTagCrossRef
import jp.pelrelin.pro.data.db.entity.TagEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TagDao {
    @Query("SELECT * FROM tags ORDER BY name ASC")
    fun getAllTags(): Flow<List<TagEntity>>

    @Query("SELECT tags.* FROM tags JOIN recording_tag_cross_ref ON tags.id = recording_tag_cross_ref.tag_id WHERE recording_tag_cross_ref.recording_id = :recordingId")
    fun getTagsForRecording(recordingId: Long): Flow<List<TagEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tag: TagEntity): Long

    @Update
    suspend fun update(tag: TagEntity)

    @Delete
    suspend fun delete(tag: TagEntity)

    /**
     * Deletes only the link; both the tag and the recording rows remain.
     */
    @Query("DELETE FROM recording_tag_cross_ref WHERE recording_id = :recordingId AND tag_id = :tagId")
    suspend fun removeTagFromRecording(recordingId: Long, tagId: Long)

    /**
     * IGNORE skips an insert that conflicts with an existing row's key instead of throwing or
     * replacing it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addTagToRecording(crossRef: RecordingTagCrossRef)
}
