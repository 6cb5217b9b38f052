/*
 * Immutable voice recorder screen state; defaults describe an idle recorder with nothing saved.
 */
package jp.pelrelin.pro.ui.voicerecorder

data class VoiceRecorderUiState(
    val isRecording: Boolean = false,
    val elapsedTimeMs: Long = 0,
    val amplitude: Float = 0f,
    val savedMessage: String? = null
)
