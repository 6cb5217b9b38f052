package jp.pelrelin.pro.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One transcription per recording: the unique index on recording_id makes a REPLACE insert
 * overwrite the earlier row, and deleting the recording deletes it.
 */
@Entity(
    tableName = "transcriptions",
    foreignKeys = [
        ForeignKey(
            entity = RecordingEntity::class,
            parentColumns = ["id"],
            childColumns = ["recording_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["recording_id"], unique = true)]
)
data class TranscriptionEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "recording_id") val recordingId: Long,
    @ColumnInfo(name = "text_content") val fullText: String,
    // JSON of List<TranscriptionSegment>
    @ColumnInfo(name = "segments") val segments: String = "[]",
    @ColumnInfo(name = "language") val language: String = "ja",
    @ColumnInfo(name = "model_name") val modelName: String = "",
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis()
)
