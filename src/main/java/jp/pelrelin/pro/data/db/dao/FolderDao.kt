/*
 * Room access to folders, listed as an observable Flow, plus lookup by id and single-row edits.
 */
package jp.pelrelin.pro.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import jp.pelrelin.pro.data.db.entity.FolderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    /**
     * Ties on sort_order (default 0) fall back to name, so folders that were never reordered
     * appear alphabetically.
     */
    @Query("SELECT * FROM folders ORDER BY sort_order ASC, name ASC")
    fun getAll(): Flow<List<FolderEntity>>

    /**
     * Returns null when no folder has that id.
     */
    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun getById(id: Long): FolderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(folder: FolderEntity): Long

    @Update
    suspend fun update(folder: FolderEntity)

    @Delete
    suspend fun delete(folder: FolderEntity)
}
