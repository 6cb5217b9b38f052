/*
 * Join table that gives recordings and tags a many-to-many link.
 */
package jp.pelrelin.pro.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Links a recording to a tag; deleting either side deletes the link.
 */
@Entity(
    tableName = "recording_tag_cross_ref",
    primaryKeys = ["recording_id", "tag_id"],
    foreignKeys = [
        ForeignKey(
            entity = RecordingEntity::class,
            parentColumns = ["id"],
            childColumns = ["recording_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = TagEntity::class,
            parentColumns = ["id"],
            childColumns = ["tag_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("tag_id")]
)
/**
 * The composite primary key stops the same tag being attached twice to one recording. Its index
 * starts with recording_id, so tag_id needs the separate index for lookups and cascades from the
 * tag side.
 */
data class RecordingTagCrossRef(
    @ColumnInfo(name = "recording_id") val recordingId: Long,
    @ColumnInfo(name = "tag_id") val tagId: Long
)
