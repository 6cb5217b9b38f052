/*
 * Room table of dictionary words, each with an optional reading and category.
 */
package jp.pelrelin.pro.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * There is no index or unique constraint, so the same word can be stored more than once.
 */
@Entity(tableName = "dictionary")
data class DictionaryEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "word") val word: String,
    @ColumnInfo(name = "reading", defaultValue = "''") val reading: String = "",
    @ColumnInfo(name = "category", defaultValue = "''") val category: String = "",
    @ColumnInfo(name = "created_at", defaultValue = "0") val createdAt: Long = System.currentTimeMillis()
)
