/*
 * Adapts the tag DAO to the domain tag repository. Writes build tag entities from plain arguments,
 * and every Flow emission of stored tags is turned into domain Tag values. Links between
 * recordings and tags go through cross-reference rows added or removed by recording and tag id.
 */
package jp.pelrelin.pro.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.data.db.dao.TagDao
import jp.pelrelin.pro.data.db.entity.RecordingTagCrossRef
import jp.pelrelin.pro.data.db.entity.TagEntity
import jp.pelrelin.pro.domain.model.Tag
import jp.pelrelin.pro.domain.repository.TagRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class TagRepositoryImpl @Inject constructor(
    private val tagDao: TagDao
) : TagRepository {

    /**
     * Each emitted list is mapped element by element, so the DAO's order and size are kept.
     */
    override fun getAllTags(): Flow<List<Tag>> =
        tagDao.getAllTags().map { it.map { e -> e.toDomain() } }

    /**
     * The entity's id is left at its default, and the Long the DAO insert returns is passed on
     * unchanged.
     */
    override suspend fun insertTag(name: String, color: Long): Long =
        tagDao.insert(TagEntity(name = name, color = color))

    override suspend fun updateTag(tag: Tag) =
        tagDao.update(TagEntity(id = tag.id, name = tag.name, color = tag.color))

    /**
     * Only the id comes from the caller; name and color are filled in just to build the entity.
     */
    override suspend fun deleteTag(id: Long) =
        tagDao.delete(TagEntity(id = id, name = "", color = 0L))

    override suspend fun addTagToRecording(recordingId: Long, tagId: Long) =
        tagDao.addTagToRecording(RecordingTagCrossRef(recordingId, tagId))

    override suspend fun removeTagFromRecording(recordingId: Long, tagId: Long) =
        tagDao.removeTagFromRecording(recordingId, tagId)

    override fun getTagsForRecording(recordingId: Long): Flow<List<Tag>> =
        tagDao.getTagsForRecording(recordingId).map { it.map { e -> e.toDomain() } }

    /**
     * Shared by both Flow methods so all tag reads convert the same way.
     */
    private fun TagEntity.toDomain(): Tag = Tag(id, name, color)
}
