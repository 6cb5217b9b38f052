/*
 * Lists folders from FolderViewModel with their name, recording count and a tinted icon, and lets
 * the user create a folder through a dialog or delete one from its row. Dialog visibility is local
 * state that the top-bar add action turns on. The dialog's name field is created inside the
 * conditional block, so its state exists only while the dialog is shown. Tapping a row only passes
 * the folder id to onFolderSelected.
 */
package jp.pelrelin.pro.ui.folder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.ui.components.BackTopAppBar

/**
 * フォルダ画面。onBack が null のとき（メイン画面のタブ）は戻るボタンを出さない。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FolderScreen(
    onBack: (() -> Unit)?,
    onFolderSelected: (Long) -> Unit,
    viewModel: FolderViewModel = appViewModel(),
) {
    val folders by viewModel.folders.collectAsState()
    // Plain remember, so an open dialog does not survive activity recreation.
    var showCreateDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = "フォルダ",
                onBack = onBack,
                // An action rather than a FAB: as a tab, the main screen's FAB would cover it.
                actions = {
                    IconButton(onClick = { showCreateDialog = true }) {
                        Icon(Icons.Default.Add, contentDescription = "フォルダ作成")
                    }
                },
            )
        },
    ) { padding ->
        if (folders.isEmpty()) {
            // The empty message and the LazyColumn are both placed in the content slot with the
            // same scaffold padding; when there are no folders the list draws nothing over the
            // message.
            Text("フォルダがありません", modifier = Modifier.padding(padding).padding(16.dp))
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Folder ids are the LazyColumn keys and must be unique, since a duplicate key throws
            // at runtime.
            items(folders, key = { it.id }) { folder ->
                ListItem(
                    headlineContent = { Text(folder.name) },
                    supportingContent = { Text("${folder.recordingCount}件") },
                    leadingContent = {
                        Icon(Icons.Default.Folder, contentDescription = null, tint = Color(folder.color))
                    },
                    trailingContent = {
                        IconButton(onClick = { viewModel.deleteFolder(folder.id) }) {
                            Icon(Icons.Default.Delete, contentDescription = "${folder.name}を削除")
                        }
                    },
                    modifier = Modifier.clickable { onFolderSelected(folder.id) },
                )
            }
        }
    }

    if (showCreateDialog) {
        // Because this state is remembered inside the if, it leaves composition when the dialog
        // closes, and each reopening starts with an empty name.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = { Text("フォルダ作成") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("フォルダ名") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.createFolder(name)
                        showCreateDialog = false
                    },
                    enabled = name.isNotBlank(),
                ) { Text("作成") }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }) { Text("キャンセル") }
            },
        )
    }
}
