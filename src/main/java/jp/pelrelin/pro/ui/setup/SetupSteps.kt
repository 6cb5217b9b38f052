package jp.pelrelin.pro.ui.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// -------------------------------------------------------------------------
// ウィザード各ステップの中身（SetupWizardStepContent から呼ばれる）
// -------------------------------------------------------------------------

@Composable
private fun StepDescription(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun StatusLine(label: String, ok: Boolean) {
    Text(if (ok) "✓ $label" else "✗ $label", style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun WelcomeStep() {
    Text("通話録音アプリへようこそ", style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(16.dp))
    StepDescription("通話を自動で録音し、文字起こしするための初期設定を行います。各ステップは後から設定画面でも変更できます。")
}

@Composable
fun PermissionsStep(uiState: SetupUiState, onRequestPermissionsAction: () -> Unit) {
    StepDescription("録音・通話状態の検出・連絡先の表示・通知のために、以下の権限が必要です。")
    StatusLine("マイク", uiState.hasRecordAudio)
    StatusLine("電話の状態", uiState.hasReadPhoneState)
    StatusLine("通話履歴", uiState.hasReadCallLog)
    StatusLine("連絡先", uiState.hasReadContacts)
    StatusLine("通知", uiState.hasPostNotifications)
    Spacer(Modifier.height(16.dp))
    if (uiState.areAllBasicPermissionsGranted) {
        Text("すべての権限が許可されています")
    } else {
        Button(onClick = onRequestPermissionsAction) { Text("権限を許可") }
    }
}

@Composable
fun BatteryStep(isExcluded: Boolean, onOptimizeAction: () -> Unit) {
    StepDescription("バックグラウンドで通話を確実に検出するため、バッテリー最適化の対象から除外してください。")
    StatusLine(if (isExcluded) "バッテリー最適化から除外済み" else "バッテリー最適化の対象です", isExcluded)
    Spacer(Modifier.height(16.dp))
    if (!isExcluded) {
        Button(onClick = onOptimizeAction) { Text("最適化を解除") }
    }
}

@Composable
fun OverlayStep(isGranted: Boolean, onApplyAction: () -> Unit) {
    StepDescription("録音中に他のアプリの上へ小さなウィジェットを表示するため、オーバーレイ表示を許可してください。")
    StatusLine(if (isGranted) "オーバーレイ表示は許可済み" else "オーバーレイ表示は未許可", isGranted)
    Spacer(Modifier.height(16.dp))
    if (!isGranted) {
        Button(onClick = onApplyAction) { Text("オーバーレイを許可") }
    }
}

@Composable
fun AccessibilityStep(isEnabled: Boolean, onAppDetailsAction: () -> Unit, onAccessibilitySettingsAction: () -> Unit) {
    StepDescription("LINE通話を検出するため、ユーザー補助（アクセシビリティ）でこのアプリのサービスを有効にしてください。制限されている場合は、先にアプリ情報画面で「制限付き設定を許可」を選んでください。")
    StatusLine(if (isEnabled) "LINE通話検出は有効" else "LINE通話検出は無効", isEnabled)
    Spacer(Modifier.height(16.dp))
    if (!isEnabled) {
        OutlinedButton(onClick = onAppDetailsAction) { Text("アプリ情報を開く") }
        Button(onClick = onAccessibilitySettingsAction) { Text("ユーザー補助設定を開く") }
    }
}

@Composable
fun WhisperModelStep(uiState: SetupUiState, onDownloadAction: () -> Unit) {
    // The view model clears only the downloading flag on failure, so a finished attempt that left
    // the model missing is shown as a failure here.
    var attempted by remember { mutableStateOf(false) }
    StepDescription("録音を端末内で文字起こしするための音声認識モデルをダウンロードします（Wi-Fi推奨）。")
    when {
        uiState.isModelDownloaded -> StatusLine("モデルはダウンロード済み", true)
        uiState.isModelDownloading -> {
            Text("ダウンロード中… ${(uiState.modelDownloadProgress * 100).toInt()}%")
            LinearProgressIndicator(
                progress = { uiState.modelDownloadProgress },
                modifier = Modifier.fillMaxWidth()
            )
        }
        else -> {
            if (attempted) Text("ダウンロードに失敗しました", color = MaterialTheme.colorScheme.error)
            Button(onClick = { attempted = true; onDownloadAction() }) { Text("モデルをダウンロード") }
        }
    }
}

@Composable
fun AudioTestStep(uiState: SetupUiState, onRunAudioTestAction: () -> Unit) {
    StepDescription("利用できる録音ソースを調べ、最も感度の高いものを自動で選択します。")
    if (uiState.isAudioTesting) {
        CircularProgressIndicator()
        Text("テスト中…")
    } else {
        Button(onClick = onRunAudioTestAction) { Text("録音テストを実行") }
    }
    Spacer(Modifier.height(8.dp))
    uiState.audioTestResults.forEach { result ->
        val detail = if (result.isAvailable) {
            "平均 ${"%.1f".format(result.averageAmplitude)} / 最大 ${result.peakAmplitude}"
        } else {
            result.errorMessage ?: "利用不可"
        }
        StatusLine("${result.sourceName}: $detail", result.isAvailable)
    }
}

@Composable
fun CompletionStep(uiState: SetupUiState) {
    StepDescription("セットアップが完了しました。スキップした項目は設定画面から後で設定できます。")
    StatusLine("基本権限", uiState.areAllBasicPermissionsGranted)
    StatusLine("バッテリー最適化除外", uiState.isBatteryOptimizationExcluded)
    StatusLine("オーバーレイ表示", uiState.isOverlayPermissionGranted)
    StatusLine("LINE通話検出", uiState.isAccessibilityEnabled)
    StatusLine("音声認識モデル", uiState.isModelDownloaded)
    StatusLine("録音テスト", uiState.audioTestResults.any { it.isAvailable })
}
