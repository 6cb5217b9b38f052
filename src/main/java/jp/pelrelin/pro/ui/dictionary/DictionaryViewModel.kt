/*
 * Exposes the dictionary table to the UI as a list of domain entries and forwards add and delete
 * requests to the DAO. Writes do not touch the list directly; the DAO flow feeding entries carries
 * the change back to the screen.
 */
package jp.pelrelin.pro.ui.dictionary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import jp.pelrelin.pro.data.db.dao.DictionaryDao
import jp.pelrelin.pro.data.db.entity.DictionaryEntity
import jp.pelrelin.pro.domain.model.DictionaryEntry
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DictionaryViewModel @Inject constructor(
    private val dictionaryDao: DictionaryDao
) : ViewModel() {

    /**
     * Each database row is copied field by field into a DictionaryEntry, and the latest list is
     * held in viewModelScope.
     */
    val entries: StateFlow<List<DictionaryEntry>> = dictionaryDao.getAll()
        .map { list -> list.map { DictionaryEntry(it.id, it.word, it.reading, it.category) } }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    fun addEntry(word: String, reading: String) {
        viewModelScope.launch {
            // id and category are not passed, so the entity's defaults fill them.
            dictionaryDao.insert(DictionaryEntity(word = word, reading = reading))
        }
    }

    fun deleteEntry(entry: DictionaryEntry) {
        viewModelScope.launch {
            dictionaryDao.delete(DictionaryEntity(entry.id, entry.word, entry.reading, entry.category))
        }
    }
}
