/*
 * A dictionary word with optional reading and category, both blank by default; id defaults to 0.
 */
package jp.pelrelin.pro.domain.model

data class DictionaryEntry(
    val id: Long = 0,
    val word: String,
    val reading: String = "",
    val category: String = ""
)
