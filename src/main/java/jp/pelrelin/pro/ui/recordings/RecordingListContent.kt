/*
 * Renders the recordings tab: a search field, a horizontally scrolling row with a sort menu, a
 * star filter and tag chips, then the recording list or an empty message. Every control only
 * reports to RecordingListViewModel: the query, sort order, star toggle and tag toggles. The
 * screen reads six flows back from it, so the list shows whatever recordings the view model
 * derives from those inputs. Rows open details through onNavigateToDetail and toggle stars through
 * the view model. callTypeLabel maps each CallType to the label a row shows.
 */
package jp.pelrelin.pro.ui.recordings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.domain.model.CallType
import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.ui.detail.formatDuration
import jp.pelrelin.pro.ui.detail.formatTimestamp

/**
 * 録音一覧タブ。検索・タグフィルタ・スターフィルタ・ソートを RecordingListViewModel に渡す。
 */
@Composable
fun RecordingListContent(
    onNavigateToDetail: (Long) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RecordingListViewModel = appViewModel()
) {
    // The filter controls read the view model's state flows instead of local state, so the chips
    // and the list cannot disagree, and selections last as long as the view model does.
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedTags by viewModel.selectedTags.collectAsState()
    val sortOrder by viewModel.sortOrder.collectAsState()
    val isStarFilterEnabled by viewModel.isStarFilterEnabled.collectAsState()
    val allTags by viewModel.allTags.collectAsState()
    val recordings by viewModel.recordings.collectAsState()
    // Only the dropdown's open or closed state is kept locally.
    var sortMenuExpanded by remember { mutableStateOf(false) }

    Column(modifier.fillMaxSize()) {
        // onValueChange goes straight to the view model, so the field shows a typed character only
        // after searchQuery emits it back.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = viewModel::onSearchQueryChange,
            placeholder = { Text("検索") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // horizontalScroll makes a long run of tag chips scroll sideways instead of wrapping or
        // being cut off.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box anchors the DropdownMenu to the sort button, so the menu opens next to it.
            Box {
                TextButton(onClick = { sortMenuExpanded = true }) {
                    Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = null)
                    Text("並び替え: ${sortOrder.displayName}")
                }
                DropdownMenu(expanded = sortMenuExpanded, onDismissRequest = { sortMenuExpanded = false }) {
                    // The menu lists every SortOrder entry in declaration order, including the
                    // current one; choosing an entry sets the order and closes the menu.
                    SortOrder.entries.forEach { order ->
                        DropdownMenuItem(
                            text = { Text(order.displayName) },
                            onClick = {
                                viewModel.setSortOrder(order)
                                sortMenuExpanded = false
                            }
                        )
                    }
                }
            }
            // The chip's state comes from isStarFilterEnabled; clicking only calls
            // toggleStarFilter, and the highlight changes when that flow emits.
            FilterChip(
                selected = isStarFilterEnabled,
                onClick = viewModel::toggleStarFilter,
                label = { Text("スター付き") },
                leadingIcon = { Icon(Icons.Filled.Star, contentDescription = null) }
            )
            // Each tag chip is selected when its id is in selectedTags; for example, a set
            // containing 3 highlights the chip of the tag with id 3. Clicks pass only the id to
            // onTagToggle.
            allTags.forEach { tag ->
                FilterChip(
                    selected = tag.id in selectedTags,
                    onClick = { viewModel.onTagToggle(tag.id) },
                    label = { Text(tag.name) }
                )
            }
        }
        // recordings is the already filtered result, so the same message appears both when nothing
        // is recorded and when the current query or filters match nothing.
        if (recordings.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("録音がありません")
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Recording ids are the row keys and must be unique, since LazyColumn throws on a
                // duplicate key.
                items(recordings, key = { it.id }) { recording ->
                    RecordingRow(
                        recording = recording,
                        onClick = { onNavigateToDetail(recording.id) },
                        onStarClick = { viewModel.onStarToggle(recording.id) }
                    )
                    // A divider follows every row, the last one included.
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Shows one recording as a row. The headline falls back from contactName to phoneNumber to "不明",
 * so a recording with no contact name shows its number, and one with neither shows "不明".
 */
@Composable
private fun RecordingRow(recording: Recording, onClick: () -> Unit, onStarClick: () -> Unit) {
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(recording.contactName ?: recording.phoneNumber ?: "不明") },
        supportingContent = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(callTypeLabel(recording.callType))
                // Duration and timestamp go through the formatters imported from the detail
                // package, so both screens show them the same way.
                Text(formatDuration(recording.durationMs))
                Text(formatTimestamp(recording.timestamp))
            }
        },
        trailingContent = {
            IconButton(onClick = onStarClick) {
                // The icon is filled when the recording is starred and outlined when it is not,
                // but the description stays "スター" in both states.
                Icon(
                    if (recording.isStarred) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "スター"
                )
            }
        }
    )
}

/** 通話種別の表示ラベル（詳細画面と同じ文言）。 */
internal fun callTypeLabel(callType: CallType): String = when (callType) {
    // when is used as an expression with no else branch, so a new CallType value will not compile
    // until it gets a label here.
    CallType.INCOMING -> "着信"
    CallType.OUTGOING -> "発信"
    CallType.LINE -> "LINE通話"
    CallType.MANUAL -> "手動録音"
    CallType.UNKNOWN -> "不明"
}
