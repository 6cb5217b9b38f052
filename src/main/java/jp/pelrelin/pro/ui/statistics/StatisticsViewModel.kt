/*
 * Reduces the repository's recording list to summary statistics and exposes them as a StateFlow.
 * On construction it starts one coroutine in viewModelScope that collects getAllRecordings. Each
 * emitted list is recomputed in full into a new StatisticsUiState that replaces the previous one.
 * The nested state class stores raw totals and builds the formatted duration and size strings each
 * time they are read.
 */
package jp.pelrelin.pro.ui.statistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import jp.pelrelin.pro.domain.model.TranscriptionStatus
import jp.pelrelin.pro.domain.repository.RecordingRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class StatisticsViewModel @Inject constructor(
    private val recordingRepository: RecordingRepository,
) : ViewModel() {

    data class StatisticsUiState(
        val totalRecordings: Int = 0,
        val totalDurationMs: Long = 0L,
        val totalSizeBytes: Long = 0L,
        val transcribedCount: Int = 0,
        val callTypeCounts: List<Pair<String, Int>> = emptyList(),
        val topContacts: List<Pair<String, Int>> = emptyList(),
    ) {
        /**
         * Truncates to whole minutes. For example, 5,430,000 ms gives hours 1 and minutes 90 % 60
         * = 30. Under one hour, only the minutes are shown.
         */
        val totalDurationFormatted: String get() {
            val hours = totalDurationMs / 3_600_000
            val minutes = (totalDurationMs / 60_000) % 60
            return if (hours > 0) "${hours}時間${minutes}分" else "${minutes}分"
        }
        val totalSizeFormatted: String get() {
            // Uses binary units and switches to GB only above 1024 MB, so exactly 1024 MB still
            // shows as 1024.0MB.
            val mb = totalSizeBytes / (1024.0 * 1024.0)
            return if (mb > 1024) "${"%.1f".format(mb/1024)}GB" else "${"%.1f".format(mb)}MB"
        }
    }

    private val _uiState = MutableStateFlow(StatisticsUiState())
    val uiState: StateFlow<StatisticsUiState> = _uiState.asStateFlow()

    init { loadStatistics() }

    private fun loadStatistics() {
        viewModelScope.launch {
            // collect runs until viewModelScope is cancelled, so every repository emission
            // rebuilds the whole state.
            recordingRepository.getAllRecordings().collect { recordings ->
                val callTypeMap = mapOf(
                    "INCOMING" to "着信",
                    "OUTGOING" to "発信",
                    "LINE" to "LINE通話",
                    "MANUAL" to "手動録音",
                    "UNKNOWN" to "不明",
                )
                // Call types missing from callTypeMap keep their raw enum name; groups are ordered
                // by count, largest first.
                val callTypeCounts = recordings
                    .groupBy { it.callType.name }
                    .map { (type, list) -> (callTypeMap[type] ?: type) to list.size }
                    .sortedByDescending { it.second }

                // Null or blank names are filtered out before grouping, so the !! below cannot
                // throw. Ties keep first-seen order because the sort is stable, and only the top
                // five remain.
                val topContacts = recordings
                    .filter { !it.contactName.isNullOrBlank() }
                    .groupBy { it.contactName!! }
                    .mapValues { it.value.size }
                    .entries
                    .sortedByDescending { it.value }
                    .take(5)
                    .map { it.key to it.value }

                _uiState.update {
                    // The previous state is ignored and replaced with a new object.
                    StatisticsUiState(
                        totalRecordings = recordings.size,
                        totalDurationMs = recordings.sumOf { it.durationMs },
                        totalSizeBytes = recordings.sumOf { it.fileSizeBytes },
                        transcribedCount = recordings.count {
                            it.transcriptionStatus == TranscriptionStatus.COMPLETED
                        },
                        callTypeCounts = callTypeCounts,
                        topContacts = topContacts,
                    )
                }
            }
        }
    }
}
