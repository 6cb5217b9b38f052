package jp.pelrelin.pro.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One recorded call. folder_id and memo were added by the migrations, so their defaults match them.
 */
@Entity(tableName = "recordings", indices = [Index("folder_id")])
data class RecordingEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "call_id") val callId: String,
    @ColumnInfo(name = "file_path") val filePath: String,
    @ColumnInfo(name = "duration_ms") val durationMs: Long = 0L,
    @ColumnInfo(name = "phone_number") val phoneNumber: String? = null,
    @ColumnInfo(name = "contact_name") val contactName: String? = null,
    @ColumnInfo(name = "call_type") val callType: String = "UNKNOWN",
    @ColumnInfo(name = "is_line_call") val isLineCall: Boolean = false,
    @ColumnInfo(name = "recording_start_time") val timestamp: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "transcription_status") val transcriptionStatus: String = "PENDING",
    @ColumnInfo(name = "audio_source") val audioSource: String = "UNKNOWN",
    @ColumnInfo(name = "file_size_bytes") val fileSizeBytes: Long = 0L,
    @ColumnInfo(name = "is_starred") val isStarred: Boolean = false,
    @ColumnInfo(name = "folder_id", defaultValue = "NULL") val folderId: Long? = null,
    @ColumnInfo(name = "memo", defaultValue = "NULL") val memo: String? = null
)
