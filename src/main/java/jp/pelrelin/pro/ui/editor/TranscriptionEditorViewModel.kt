/*
 * Holds the text being edited for one recording's transcription and writes it back to the
 * database. loadTranscription has to run first, because it sets recordingId and the baseline
 * originalText. updateText compares each edit against that baseline, and saveTranscription inserts
 * or updates the row and then resets the baseline. All state lives in one immutable EditorUiState
 * that is replaced through _uiState.update.
 */
package jp.pelrelin.pro.ui.editor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import jp.pelrelin.pro.data.db.dao.TranscriptionDao
import jp.pelrelin.pro.data.db.entity.TranscriptionEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TranscriptionEditorViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val transcriptionDao: TranscriptionDao
) : ViewModel() {

    data class EditorUiState(
        val text: String = "",
        val originalText: String = "",
        val isModified: Boolean = false,
        val isSaved: Boolean = false,
        val recordingId: Long = 0
    )

    private val _uiState = MutableStateFlow(EditorUiState())
    val uiState: StateFlow<EditorUiState> = _uiState.asStateFlow()

    fun loadTranscription(recordingId: Long) {
        viewModelScope.launch {
            val transcription = transcriptionDao.getByRecordingId(recordingId)
            // With no stored transcription, both text and baseline become empty, and a later save
            // takes the insert branch.
            _uiState.update {
                it.copy(
                    text = transcription?.fullText ?: "",
                    originalText = transcription?.fullText ?: "",
                    recordingId = recordingId,
                    isModified = false,
                    isSaved = false
                )
            }
        }
    }

    fun updateText(newText: String) {
        // Example: with baseline "abc", typing "abcd" sets isModified true, and deleting back to
        // "abc" sets it false; every edit clears isSaved.
        _uiState.update { it.copy(text = newText, isModified = newText != it.originalText, isSaved = false) }
    }

    fun saveTranscription() {
        viewModelScope.launch {
            // The state is read once here, so text typed while the DAO calls run is not part of
            // this save.
            val state = _uiState.value
            // Insert a new transcription for the recording, or overwrite the text of the existing one
            val existing = transcriptionDao.getByRecordingId(state.recordingId)
            if (existing == null) {
                transcriptionDao.insert(
                    TranscriptionEntity(
                        recordingId = state.recordingId,
                        fullText = state.text,
                        updatedAt = System.currentTimeMillis()
                    )
                )
            } else {
                // fullText and updatedAt change; the other fields keep their loaded values.
                transcriptionDao.update(existing.copy(fullText = state.text, updatedAt = System.currentTimeMillis()))
            }
            // The text that was written becomes the new baseline, and isSaved stays true until the
            // next edit or load.
            _uiState.update { it.copy(originalText = state.text, isModified = false, isSaved = true) }
        }
    }
}
