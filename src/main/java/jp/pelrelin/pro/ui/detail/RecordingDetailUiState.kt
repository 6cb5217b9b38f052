/*
 * Immutable snapshot of the recording detail screen; isLoading starts true with recording null, so
 * the screen begins loading until a copy replaces it.
 */
package jp.pelrelin.pro.ui.detail

import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.domain.model.Tag
import jp.pelrelin.pro.domain.model.TranscriptionSegment

data class RecordingDetailUiState(
    val recording: Recording? = null,
    val tags: List<Tag> = emptyList(),
    val allTags: List<Tag> = emptyList(),
    val transcriptionSegments: List<TranscriptionSegment> = emptyList(),
    val isLoading: Boolean = true,
    val isDeleted: Boolean = false,
    val errorMessage: String? = null
)
