/*
 * Lists the transcription states and parses them from text, defaulting to PENDING for unrecognized
 * values.
 */
package jp.pelrelin.pro.domain.model

/**
 * 文字起こし状態の列挙型
 */
enum class TranscriptionStatus {
    PENDING, IN_PROGRESS, COMPLETED, FAILED;
    
    companion object {
        /**
         * 文字列からTranscriptionStatusを取得する
         */
        fun fromString(value: String): TranscriptionStatus {
            return try {
                // Uppercasing first makes parsing case-insensitive, e.g. "completed" gives
                // COMPLETED.
                TranscriptionStatus.valueOf(value.uppercase())
            } catch (e: IllegalArgumentException) {
                PENDING
            }
        }
    }
}
