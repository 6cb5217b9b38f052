package jp.pelrelin.pro.domain.model

/**
 * タグ情報を表すドメインモデル
 */
data class Tag(
    val id: Long,
    val name: String,
    val color: Long
)
