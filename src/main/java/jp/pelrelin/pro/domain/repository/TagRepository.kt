/*
 * Declares tag storage: observable tag lists, including the tags on one recording, plus suspending
 * tag edits and recording-tag links by id.
 */
package jp.pelrelin.pro.domain.repository

import jp.pelrelin.pro.domain.model.Tag
import kotlinx.coroutines.flow.Flow

interface TagRepository {
    fun getAllTags(): Flow<List<Tag>>
    fun getTagsForRecording(recordingId: Long): Flow<List<Tag>>
    suspend fun insertTag(name: String, color: Long): Long
    suspend fun updateTag(tag: Tag)
    suspend fun deleteTag(id: Long)
    suspend fun addTagToRecording(recordingId: Long, tagId: Long)
    suspend fun removeTagFromRecording(recordingId: Long, tagId: Long)
}
