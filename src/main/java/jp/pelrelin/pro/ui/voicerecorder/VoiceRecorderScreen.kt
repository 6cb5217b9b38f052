package jp.pelrelin.pro.ui.voicerecorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.ui.components.BackTopAppBar

/**
 * ボイスレコーダー画面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceRecorderScreen(
    onBack: () -> Unit,
    viewModel: VoiceRecorderViewModel = appViewModel(),
) {
    val state by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = "ボイスレコーダー",
                onBack = onBack,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            val totalSeconds = state.elapsedTimeMs / 1000
            Text(
                text = "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60),
                style = MaterialTheme.typography.displayMedium,
            )
            LinearProgressIndicator(
                progress = { state.amplitude },
                modifier = Modifier.fillMaxWidth(),
            )
            if (state.isRecording) {
                Button(onClick = viewModel::stopRecording) {
                    Icon(Icons.Default.Stop, contentDescription = null)
                    Text("録音停止")
                }
            } else {
                Button(onClick = viewModel::startRecording) {
                    Icon(Icons.Default.Mic, contentDescription = null)
                    Text("録音開始")
                }
            }
            state.savedMessage?.let { Text(it) }
        }
    }
}
