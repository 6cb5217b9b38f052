package jp.pelrelin.pro.domain.model

import kotlinx.serialization.Serializable

/**
 * 文字起こしセグメント（タイムスタンプ付きテキスト）を表すドメインモデル
 */
@Serializable
data class TranscriptionSegment(
    val text: String,
    val startMs: Long,
    val endMs: Long
)
