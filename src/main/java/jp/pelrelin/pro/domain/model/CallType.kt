/*
 * Lists the kinds of call a record can have, with a parser that never throws on unknown names.
 */
package jp.pelrelin.pro.domain.model

/**
 * 通話種別を表すenum。
 */
enum class CallType {
    /** 着信 */
    INCOMING,
    /** 発信 */
    OUTGOING,
    LINE,
    /** 手動 */
    MANUAL,
    /** 不明 */
    UNKNOWN;

    companion object {
        /**
         * 文字列からCallTypeを安全にパースする。
         */
        fun fromString(value: String): CallType {
            return try {
                // Upper-casing makes the match case-insensitive, so "incoming" gives INCOMING;
                // names matching no constant fall back to UNKNOWN.
                valueOf(value.uppercase())
            } catch (_: IllegalArgumentException) {
                UNKNOWN
            }
        }
    }
}
