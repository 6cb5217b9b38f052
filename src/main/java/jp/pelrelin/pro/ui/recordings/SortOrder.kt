/*
 * Sort choices for recordings, each with a Japanese display label.
 */
package jp.pelrelin.pro.ui.recordings

enum class SortOrder(val displayName: String) {
    DATE_DESC("日時（新→旧）"),
    DATE_ASC("日時（旧→新）"),
    NAME_ASC("名前順"),
    DURATION_DESC("通話時間（長→短）")
}
