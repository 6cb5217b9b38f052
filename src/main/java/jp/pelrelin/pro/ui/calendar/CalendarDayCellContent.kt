/*
 * Renders one day cell of a month grid, called as an extension inside a lazy grid item. The shared
 * year and month states and the grid index give a date key. That key is looked up in the UI
 * state's recording counts and compared with the selected date. Those two checks pick the
 * background and text colours and decide whether a count line appears. Tapping the cell writes its
 * key into the shared selection state, so the next recomposition highlights it.
 */
package jp.pelrelin.pro.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CalendarDayCellContent(
    private val currentYear: MutableIntState,
    private val currentMonth: MutableIntState,
    private val uiState: State<CalendarViewModel.CalendarUiState>,
    private val selectedDate: MutableState<Long?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(day: Int) {
        // The grid index starts at zero, so index 0 shows as day 1.
        val dayNum = day + 1
        val dateMs = getDateMs(currentYear.intValue, currentMonth.intValue, dayNum)
        val hasRecordings = dateMs in uiState.value.recordingCountByDate
        val isSelected = selectedDate.value == dateMs
        // Selection wins over recordings, so a selected day with recordings still gets the primary
        // colour.
        val bgColor = when {
            isSelected -> MaterialTheme.colorScheme.primary
            hasRecordings -> MaterialTheme.colorScheme.primaryContainer
            else -> MaterialTheme.colorScheme.surface
        }

        // Keyed on dateMs, the same lambda is kept across recompositions and rebuilt only when a
        // year or month change alters the date.
        val onClickAction = remember(dateMs) { { selectedDate.value = dateMs } }

        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .padding(2.dp)
                .background(bgColor, MaterialTheme.shapes.small)
                .clickable(onClick = onClickAction),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = dayNum.toString(),
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Falls back to 0 if the map lookup returns null, and the count is shown only when
                // the date has recordings.
                val recordingCount = if (hasRecordings) uiState.value.recordingCountByDate[dateMs] ?: 0 else 0
                if (hasRecordings) {
                    Text(
                        text = "${recordingCount}件",
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimary
                        else MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
