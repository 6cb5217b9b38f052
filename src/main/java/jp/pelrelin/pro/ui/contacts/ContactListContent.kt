package jp.pelrelin.pro.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.ui.detail.formatDuration
import jp.pelrelin.pro.ui.detail.formatTimestamp
import jp.pelrelin.pro.ui.recordings.callTypeLabel

/**
 * 連絡先タブ。連絡先ごとにまとめた録音を、タップで開閉して表示する。
 */
@Composable
fun ContactListContent(
    onNavigateToDetail: (Long) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ContactListViewModel = appViewModel()
) {
    val contactGroups by viewModel.contactGroups.collectAsState()
    val expandedContacts by viewModel.expandedContacts.collectAsState()

    if (contactGroups.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("録音がありません")
        }
        return
    }
    LazyColumn(modifier.fillMaxSize()) {
        contactGroups.forEach { group ->
            val expanded = group.contactKey in expandedContacts
            item(key = "group:${group.contactKey}") {
                ListItem(
                    modifier = Modifier.clickable { viewModel.toggleExpanded(group.contactKey) },
                    headlineContent = { Text(group.contactName ?: group.phoneNumber ?: "不明") },
                    supportingContent = if (group.contactName != null && group.phoneNumber != null) {
                        { Text(group.phoneNumber) }
                    } else null,
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${group.totalCount}件")
                            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
                        }
                    }
                )
                HorizontalDivider()
            }
            if (expanded) {
                items(group.recordings, key = { "recording:${it.id}" }) { recording ->
                    ListItem(
                        modifier = Modifier.padding(start = 16.dp).clickable { onNavigateToDetail(recording.id) },
                        headlineContent = { Text(formatTimestamp(recording.timestamp)) },
                        supportingContent = {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(callTypeLabel(recording.callType))
                                Text(formatDuration(recording.durationMs))
                            }
                        }
                    )
                }
            }
        }
    }
}
