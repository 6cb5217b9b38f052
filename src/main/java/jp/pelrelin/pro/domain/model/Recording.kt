package jp.pelrelin.pro.domain.model

/**
 * 録音ファイルのドメインモデル
 */
data class Recording(
    val id: Long,
    val callId: String,
    val filePath: String,
    val durationMs: Long,
    val phoneNumber: String?,
    val contactName: String?,
    val callType: CallType,
    val isLineCall: Boolean,
    val timestamp: Long,
    val transcriptionStatus: TranscriptionStatus,
    val audioSource: String,
    val fileSizeBytes: Long,
    val isStarred: Boolean,
    val transcriptionText: String? = null,
    val tags: List<Tag> = emptyList(),
    val folderId: Long? = null,
    val memo: String? = null
)
