/*
 * Room table holding one include or exclude rule per phone-number string.
 */
package jp.pelrelin.pro.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * filterType holds NumberFilter.FilterType.name.
 */
@Entity(
    tableName = "number_filters",
    indices = [Index(value = ["phone_number"], unique = true)]
)
/**
 * The unique index compares the stored string exactly, so one number written in two formats yields
 * two rows, while a second insert of the identical string conflicts.
 */
data class NumberFilterEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
    @ColumnInfo(name = "phone_number") val phoneNumber: String,
    @ColumnInfo(name = "contact_name", defaultValue = "NULL") val contactName: String? = null,
    @ColumnInfo(name = "filter_type", defaultValue = "'EXCLUDE'") val filterType: String = "EXCLUDE",
    @ColumnInfo(name = "created_at", defaultValue = "0") val createdAt: Long = System.currentTimeMillis()
)
