/*
 * Runs a user dictionary screen: a word and its reading are typed into two local fields and handed
 * to DictionaryViewModel.addEntry, and the list below comes from the view model's entries flow.
 * Each row has a delete button that calls deleteEntry. The typed text lives only in remembered
 * composable state, while the list is owned by the view model. The screen never edits the list
 * itself; it redraws whatever entries the view model emits after an add or delete.
 */
package jp.pelrelin.pro.ui.dictionary

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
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
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.ui.components.BackTopAppBar

/**
 * ユーザー辞書画面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DictionaryScreen(
    onBack: () -> Unit,
    viewModel: DictionaryViewModel = appViewModel(),
) {
    // collectAsState recomposes the screen on every emission of entries, so an added or deleted
    // word appears only once the view model publishes a new list.
    val entries by viewModel.entries.collectAsState()
    // Plain remember, not rememberSaveable, so half-typed text in either field is lost when the
    // activity is recreated.
    var word by remember { mutableStateOf("") }
    var reading by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = "ユーザー辞書",
                onBack = onBack,
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = word,
                onValueChange = { word = it },
                label = { Text("単語") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = reading,
                onValueChange = { reading = it },
                label = { Text("読み") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The fields are cleared as soon as addEntry is called, without waiting on its
            // outcome. Only the word must be non-blank, so a word such as "東京" with an empty
            // reading is accepted, while a word of only spaces keeps the button disabled.
            Button(
                onClick = {
                    viewModel.addEntry(word, reading)
                    word = ""
                    reading = ""
                },
                enabled = word.isNotBlank(),
            ) { Text("追加") }

            // The empty message sits above the LazyColumn, which still takes the remaining weight
            // even when it has no items.
            if (entries.isEmpty()) {
                Text("登録された単語はありません", modifier = Modifier.padding(top = 16.dp))
            }
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Keying by id keeps each row's state attached to its entry when others are added
                // or removed; ids must be unique in the list, because LazyColumn throws on a
                // duplicate key.
                items(entries, key = { it.id }) { entry ->
                    ListItem(
                        headlineContent = { Text(entry.word) },
                        supportingContent = { Text(entry.reading) },
                        trailingContent = {
                            IconButton(onClick = { viewModel.deleteEntry(entry) }) {
                                Icon(Icons.Default.Delete, contentDescription = "${entry.word}を削除")
                            }
                        },
                    )
                }
            }
        }
    }
}
