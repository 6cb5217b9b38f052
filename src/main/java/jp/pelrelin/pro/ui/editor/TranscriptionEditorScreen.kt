/*
 * Edits one recording's transcription. The screen asks TranscriptionEditorViewModel to load the
 * text for recordingId, shows uiState.text in a field, sends every edit back through updateText,
 * and calls saveTranscription from the top bar's save action. The view model owns the text and the
 * isSaved and isModified flags; this screen only reads them back.
 */
package jp.pelrelin.pro.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.ui.components.BackTopAppBar

/**
 * 文字起こし編集画面。読み込んだテキストを編集して保存する。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscriptionEditorScreen(
    recordingId: Long,
    onBack: () -> Unit,
    viewModel: TranscriptionEditorViewModel = appViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()

    // The view model does not read its SavedStateHandle, so the id is handed over here.
    LaunchedEffect(recordingId) {
        // Keyed on recordingId, so the load runs on the first composition and again only when a
        // different id is passed; plain recomposition does not reload.
        viewModel.loadTranscription(recordingId)
    }

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = "文字起こし編集",
                onBack = onBack,
                actions = {
                    TextButton(onClick = { viewModel.saveTranscription() }) { Text("保存") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // isSaved is checked first, so when both flags are true the label reads "保存しました"; the
            // unsaved-changes message shows only when isSaved is false and isModified is true.
            Text(
                when {
                    uiState.isSaved -> "保存しました"
                    uiState.isModified -> "未保存の変更があります"
                    else -> "変更なし"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The field is controlled by the view model: a typed character appears only after
            // updateText changes uiState, because value is read back from uiState.text.
            OutlinedTextField(
                value = uiState.text,
                onValueChange = { viewModel.updateText(it) },
                label = { Text("文字起こし") },
                modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)
            )
        }
    }
}
