package jp.pelrelin.pro.ui.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.ui.components.BackTopAppBar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Local midnight (ms = 0) of the given day; month is zero-based and day one-based, the same keys
 * CalendarViewModel groups recordings by.
 */
fun getDateMs(year: Int, month: Int, day: Int): Long =
    Calendar.getInstance().apply {
        set(year, month, day, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/**
 * カレンダー画面。onBack が null のとき（メイン画面のタブ）はトップバーを出さない。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(
    onBack: (() -> Unit)?,
    onNavigateToDetail: (Long) -> Unit,
    viewModel: CalendarViewModel = appViewModel(),
) {
    val today = remember { Calendar.getInstance() }
    // Saveable, so returning from a recording's detail shows the same month and day again.
    val currentYear = rememberSaveable { mutableIntStateOf(today.get(Calendar.YEAR)) }
    val currentMonth = rememberSaveable { mutableIntStateOf(today.get(Calendar.MONTH)) }
    val selectedDate = rememberSaveable { mutableStateOf<Long?>(null) }
    val uiState = viewModel.uiState.collectAsState()
    val cellContent = remember(uiState) {
        CalendarDayCellContent(currentYear, currentMonth, uiState, selectedDate)
    }

    LaunchedEffect(currentYear.intValue, currentMonth.intValue) {
        viewModel.loadMonth(currentYear.intValue, currentMonth.intValue)
    }
    LaunchedEffect(selectedDate.value) {
        selectedDate.value?.let { viewModel.loadRecordingsForDate(it) }
    }

    Scaffold(
        topBar = {
            if (onBack != null) {
                BackTopAppBar(
                    title = "カレンダー",
                    onBack = onBack,
                )
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = {
                    if (currentMonth.intValue == 0) {
                        currentMonth.intValue = 11
                        currentYear.intValue -= 1
                    } else {
                        currentMonth.intValue -= 1
                    }
                }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "前の月")
                }
                Text(
                    text = "${currentYear.intValue}年${currentMonth.intValue + 1}月",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = {
                    if (currentMonth.intValue == 11) {
                        currentMonth.intValue = 0
                        currentYear.intValue += 1
                    } else {
                        currentMonth.intValue += 1
                    }
                }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "次の月")
                }
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                listOf("日", "月", "火", "水", "木", "金", "土").forEach {
                    Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                }
            }

            // Blank cells (null) before day 1, then the zero-based day indices the cell content expects.
            val monthStart = Calendar.getInstance().apply {
                set(currentYear.intValue, currentMonth.intValue, 1, 0, 0, 0)
            }
            val leading = monthStart.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
            val daysInMonth = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH)
            val cells: List<Any?> = List(leading) { null } + (0 until daysInMonth).toList()
            val itemKey = GridItemKey(
                { item -> item?.let { "${currentYear.intValue}-${currentMonth.intValue}-$it" } },
                cells,
            )
            LazyVerticalGrid(columns = GridCells.Fixed(7)) {
                items(
                    count = cells.size,
                    key = { index -> itemKey(index) ?: "blank-$index" },
                    contentType = GridItemContentType(NullItemKey, cells),
                ) { index ->
                    val day = cells[index] as Int?
                    if (day == null) {
                        Box(modifier = Modifier.aspectRatio(1f).clickable(onClick = NoOpClickAction))
                    } else {
                        with(cellContent) { this@items.invoke(day) }
                    }
                }
            }

            val dateMs = selectedDate.value
            if (dateMs != null) {
                val label = remember(dateMs) { SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(Date(dateMs)) }
                Text(
                    text = "${label}の録音",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                val recordings = uiState.value.selectedDateRecordings
                if (recordings.isEmpty()) {
                    Text("録音はありません", modifier = Modifier.padding(horizontal = 16.dp))
                }
                LazyColumn(modifier = Modifier.weight(1f)) {
                    items(recordings, key = { it.id }) { recording ->
                        val time = SimpleDateFormat("HH:mm", Locale.JAPAN).format(Date(recording.timestamp))
                        ListItem(
                            headlineContent = {
                                Text(recording.contactName ?: recording.phoneNumber ?: "不明")
                            },
                            supportingContent = {
                                Text("$time  ${recording.durationMs / 60_000}分${recording.durationMs / 1000 % 60}秒")
                            },
                            modifier = Modifier.clickable(
                                onClick = RecordingClickAction(onNavigateToDetail, recording),
                            ),
                        )
                    }
                }
            }
        }
    }
}
