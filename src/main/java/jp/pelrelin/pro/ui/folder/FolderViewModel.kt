/*
 * Holds the folder list, with a recording count for each folder, as a StateFlow, and runs folder
 * insert and delete in viewModelScope. Each list that FolderDao.getAll emits becomes Folder
 * models, and RecordingDao is asked once per folder for its count. The create and delete calls
 * write only through FolderDao, so the list refreshes when that flow emits again.
 */
package jp.pelrelin.pro.ui.folder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import jp.pelrelin.pro.data.db.dao.FolderDao
import jp.pelrelin.pro.data.db.dao.RecordingDao
import jp.pelrelin.pro.data.db.entity.FolderEntity
import jp.pelrelin.pro.domain.model.Folder
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FolderViewModel @Inject constructor(
    private val folderDao: FolderDao,
    private val recordingDao: RecordingDao
) : ViewModel() {
    /**
     * mapLatest cancels an unfinished count pass when a newer folder list arrives. Counts are read
     * again only when the folder flow emits. Lazily starts collection at the first subscriber and
     * keeps it running for the viewModelScope; it shows an empty list until then.
     */
    val folders: StateFlow<List<Folder>> = folderDao.getAll()
        .mapLatest { entities ->
            entities.map { entity ->
                Folder(
                    id = entity.id,
                    name = entity.name,
                    color = entity.color,
                    sortOrder = entity.sortOrder,
                    recordingCount = recordingDao.getRecordingCountByFolder(entity.id)
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    fun createFolder(name: String) {
        viewModelScope.launch {
            folderDao.insert(FolderEntity(name = name))
        }
    }

    fun deleteFolder(folderId: Long) {
        viewModelScope.launch {
            // An unknown id finds no entity, so nothing is deleted.
            folderDao.getById(folderId)?.let { folderDao.delete(it) }
        }
    }
}
