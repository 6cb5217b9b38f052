package jp.pelrelin.pro.domain.model

/**
 * 通話イベントを表す sealed class。
 */
sealed class CallEvent {

    /**
     * 通話開始イベント。
     * @param isIncoming 着信の場合はtrue、発信の場合はfalse
     * @param phoneNumber 電話番号（取得できた場合）
     */
    data class CallStarted(
        val isIncoming: Boolean,
        val phoneNumber: String?
    ) : CallEvent()

    /**
     * 通話終了イベント。
     * @param duration 通話時間
     * @param phoneNumber 電話番号（取得できた場合）
     * @param isIncoming 着信の場合はtrue、発信の場合はfalse
     */
    data class CallEnded(
        val duration: Long,
        val phoneNumber: String?,
        val isIncoming: Boolean
    ) : CallEvent()
}
