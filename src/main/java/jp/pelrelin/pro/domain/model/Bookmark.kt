/*
 * A labelled millisecond position within a recording; id defaults to 0 and createdAt to creation
 * time.
 */
package jp.pelrelin.pro.domain.model

data class Bookmark(
    val id: Long = 0,
    val recordingId: Long,
    val positionMs: Long,
    val label: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
