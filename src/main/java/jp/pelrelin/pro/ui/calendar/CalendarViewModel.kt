/*
 * Feeds a calendar screen. loadMonth and loadRecordingsForDate set two keys. Once a key is
 * non-null, it switches to a filtered view of all repository recordings. The month view counts
 * recordings per local day, and the date view lists recordings within 24 hours of the chosen
 * start. Both views merge into one lazily started UI state, which shows empty defaults until a key
 * is set.
 */
package jp.pelrelin.pro.ui.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.domain.repository.RecordingRepository
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class CalendarViewModel @Inject constructor(
    private val recordingRepository: RecordingRepository,
) : ViewModel() {

    data class CalendarUiState(
        val recordingCountByDate: Map<Long, Int> = emptyMap(),
        val selectedDateRecordings: List<Recording> = emptyList(),
    )

    /**
     * The month is zero-based, because it goes straight into Calendar.set, so January is 0.
     */
    private val _yearMonth = MutableStateFlow<Pair<Int, Int>?>(null)
    private val _selectedDateMs = MutableStateFlow<Long?>(null)

    // Observe recordings for the selected month reactively — filter from all recordings
    private val monthCounts: Flow<Map<Long, Int>> = _yearMonth
        .filterNotNull()
        .flatMapLatest { (year, month) ->
            val cal = Calendar.getInstance().apply {
                set(year, month, 1, 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val startMs = cal.timeInMillis
            // The month end is exclusive, and adding a month to December (11) rolls over to
            // January of the next year.
            cal.add(Calendar.MONTH, 1)
            val endMs = cal.timeInMillis
            recordingRepository.getAllRecordings().map { recordings ->
                recordings
                    .filter { it.timestamp >= startMs && it.timestamp < endMs }
                    .groupBy {
                        // The grouping key is the local midnight of the recording's day, so it
                        // lines up with day-start millis.
                        Calendar.getInstance().apply {
                            timeInMillis = it.timestamp
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }.timeInMillis
                    }
                    .mapValues { it.value.size }
            }
        }

    // Observe recordings for the selected date reactively
    private val dateRecordings: Flow<List<Recording>> = _selectedDateMs
        .filterNotNull()
        .flatMapLatest { dateMs ->
            val endMs = dateMs + 24L * 60 * 60 * 1000
            // dateMs is used unchanged as the start of the window, so passing local midnight gives
            // that day's recordings, with the end excluded.
            recordingRepository.getAllRecordings().map { recordings ->
                recordings.filter { it.timestamp >= dateMs && it.timestamp < endMs }
            }
        }

    /**
     * With Lazily, each stateIn starts on its first collection and keeps running until
     * viewModelScope is cleared.
     */
    val uiState: StateFlow<CalendarUiState> = combine(
        monthCounts.stateIn(viewModelScope, SharingStarted.Lazily, emptyMap()),
        dateRecordings.stateIn(viewModelScope, SharingStarted.Lazily, emptyList()),
    ) { counts, recordings ->
        CalendarUiState(recordingCountByDate = counts, selectedDateRecordings = recordings)
    }.stateIn(viewModelScope, SharingStarted.Lazily, CalendarUiState())

    fun loadMonth(year: Int, month: Int) {
        _yearMonth.value = Pair(year, month)
    }

    fun loadRecordingsForDate(dateMs: Long) {
        _selectedDateMs.value = dateMs
    }
}
