/*
 * Models a phone number filter whose FilterType, parsed back from its name, marks the number for
 * exclusion from or inclusion in recording.
 */
package jp.pelrelin.pro.domain.model

/**
 * 電話番号フィルター
 */
data class NumberFilter(
    val id: Long = 0,
    val phoneNumber: String,
    val contactName: String? = null,
    val filterType: FilterType = FilterType.EXCLUDE
) {
    /**
     * フィルタータイプ
     */
    enum class FilterType {
        EXCLUDE,  // 録音除外
        INCLUDE;  // 録音対象に含める
        
        companion object {
            /**
             * 文字列からFilterTypeを取得
             */
            fun fromString(value: String): FilterType {
                // Exact, case-sensitive match; any unknown name yields EXCLUDE.
                return values().find { it.name == value } ?: EXCLUDE
            }
        }
    }
}
