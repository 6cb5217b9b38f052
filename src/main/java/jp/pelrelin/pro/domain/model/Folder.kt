package jp.pelrelin.pro.domain.model

/**
 * 録音ファイルのフォルダ分類
 */
data class Folder(
    val id: Long = 0,
    val name: String,
    val color: Long = 0xFF607D8B, // デフォルトの色（ブルーグレー）
    val sortOrder: Int = 0,
    val recordingCount: Int = 0
)
