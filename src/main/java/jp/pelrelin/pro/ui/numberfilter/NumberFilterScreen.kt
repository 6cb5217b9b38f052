/*
 * Edits two phone-number lists held by NumberFilterViewModel: an exclude list and an include list.
 * They are collected as separate flows and shown one after the other in a single LazyColumn. A
 * form with a number, an optional name and a two-chip type selector builds each new filter and
 * sends it through addFilter. Every row removes its own filter through removeFilter. ListHeader
 * and FilterRow are the pieces both sections share, so the two lists look alike.
 */
package jp.pelrelin.pro.ui.numberfilter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.domain.model.NumberFilter
import jp.pelrelin.pro.ui.components.BackTopAppBar

/**
 * 電話番号フィルター画面（除外リスト / 録音対象リスト）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NumberFilterScreen(
    onBack: () -> Unit,
    viewModel: NumberFilterViewModel = appViewModel(),
) {
    val excludeList by viewModel.excludeList.collectAsState()
    val includeList by viewModel.includeList.collectAsState()
    // All form state uses plain remember, so typed input and the chosen type are lost when the
    // activity is recreated.
    var phoneNumber by remember { mutableStateOf("") }
    var contactName by remember { mutableStateOf("") }
    // Starts as EXCLUDE. After an add, only the text fields are cleared, so the chip choice stays
    // and several numbers of the same type can be entered in a row.
    var filterType by remember { mutableStateOf(NumberFilter.FilterType.EXCLUDE) }

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = "番号フィルター",
                onBack = onBack,
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // KeyboardType.Phone only chooses the soft keyboard layout; it does not restrict the
            // text, so pasted letters or spaces reach addFilter unchanged.
            OutlinedTextField(
                value = phoneNumber,
                onValueChange = { phoneNumber = it },
                label = { Text("電話番号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = contactName,
                onValueChange = { contactName = it },
                label = { Text("名前（任意）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The two chips act as a single choice: each click sets filterType, and selected is
            // derived by equality, so exactly one chip is highlighted.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = filterType == NumberFilter.FilterType.EXCLUDE,
                    onClick = { filterType = NumberFilter.FilterType.EXCLUDE },
                    label = { Text("除外") },
                )
                FilterChip(
                    selected = filterType == NumberFilter.FilterType.INCLUDE,
                    onClick = { filterType = NumberFilter.FilterType.INCLUDE },
                    label = { Text("録音対象") },
                )
            }
            // The button is enabled by a non-blank number alone. The name is turned into null when
            // blank, so "  " sends null while "山田" is sent as typed. The number is sent untrimmed.
            Button(
                onClick = {
                    viewModel.addFilter(phoneNumber, contactName.ifBlank { null }, filterType)
                    phoneNumber = ""
                    contactName = ""
                },
                enabled = phoneNumber.isNotBlank(),
            ) { Text("追加") }

            LazyColumn(modifier = Modifier.weight(1f)) {
                // The headers are unkeyed items that fix the section order, with the exclude list
                // first; each header shows its own empty message.
                item { ListHeader("除外リスト（録音しない）", excludeList.isEmpty()) }
                // Both sections key rows by it.id inside one LazyColumn, so an id present in both
                // lists would be a duplicate key, which Compose rejects at runtime.
                items(excludeList, key = { it.id }) { FilterRow(it, viewModel::removeFilter) }
                item { ListHeader("録音対象リスト（必ず録音する）", includeList.isEmpty()) }
                items(includeList, key = { it.id }) { FilterRow(it, viewModel::removeFilter) }
            }
        }
    }
}

/**
 * Shows a section title, and below it the no-numbers message only when that section's list is
 * empty.
 */
@Composable
private fun ListHeader(title: String, isEmpty: Boolean) {
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (isEmpty) Text("登録された番号はありません")
    }
}

/**
 * Shows one filter as a list row, with a delete button that hands the whole filter object to
 * onRemove.
 */
@Composable
private fun FilterRow(filter: NumberFilter, onRemove: (NumberFilter) -> Unit) {
    ListItem(
        headlineContent = { Text(filter.phoneNumber) },
        supportingContent = { filter.contactName?.let { Text(it) } },
        trailingContent = {
            IconButton(onClick = { onRemove(filter) }) {
                // The number is put into the delete button's description, so a screen reader can
                // tell one row's button from another's.
                Icon(Icons.Default.Delete, contentDescription = "${filter.phoneNumber}を削除")
            }
        },
    )
}
