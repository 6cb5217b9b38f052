/*
 * Room access to number_filters, where the unique index allows one row per phone number, each
 * carrying a filter_type ('EXCLUDE' by default). Lists are observed per type.
 */
package jp.pelrelin.pro.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import jp.pelrelin.pro.data.db.entity.NumberFilterEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NumberFilterDao {
    @Query("SELECT * FROM number_filters WHERE filter_type = :type ORDER BY phone_number ASC")
    fun getByType(type: String): Flow<List<NumberFilterEntity>>

    /**
     * Matching is exact string equality, so a number stored in a different format is not found.
     */
    @Query("SELECT * FROM number_filters WHERE phone_number = :phoneNumber LIMIT 1")
    suspend fun getByPhoneNumber(phoneNumber: String): NumberFilterEntity?

    @Query("SELECT filter_type FROM number_filters WHERE phone_number = :phoneNumber LIMIT 1")
    suspend fun getFilterType(phoneNumber: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(filter: NumberFilterEntity): Long

    @Delete
    suspend fun delete(filter: NumberFilterEntity)
}
