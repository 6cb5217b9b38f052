/*
 * Room access to the dictionary table: observable lists sorted by word, either all entries or one
 * category, plus single-row edits.
 */
package jp.pelrelin.pro.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import jp.pelrelin.pro.data.db.entity.DictionaryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DictionaryDao {
    @Query("SELECT * FROM dictionary ORDER BY word ASC")
    fun getAll(): Flow<List<DictionaryEntity>>

    @Query("SELECT * FROM dictionary WHERE category = :category ORDER BY word ASC")
    fun getByCategory(category: String): Flow<List<DictionaryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: DictionaryEntity): Long

    @Update
    suspend fun update(entry: DictionaryEntity)

    @Delete
    suspend fun delete(entry: DictionaryEntity)

    /**
     * One-shot read of the word column only, unsorted. A word stored twice comes back twice,
     * because word has no unique index.
     */
    @Query("SELECT word FROM dictionary")
    suspend fun getAllWords(): List<String>
}
