package jp.pelrelin.pro.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * アップデート通知ダイアログ。AppUpdateViewModel が表示を求める間、その updateInfo を表示する。
 */
@Composable
fun AppUpdateDialog(viewModel: AppUpdateViewModel) {
    val showUpdateDialog by viewModel.showUpdateDialog.collectAsState()
    val updateInfo = viewModel.updateInfo.collectAsState().value
    if (!showUpdateDialog || updateInfo == null) return
    AlertDialog(
        onDismissRequest = viewModel::dismissUpdateDialog,
        title = { Text("アップデートがあります") },
        text = {
            Column {
                Text("バージョン ${updateInfo.latestVersionName}")
                Spacer(Modifier.height(8.dp))
                Text(updateInfo.releaseNotes)
            }
        },
        confirmButton = {
            TextButton(onClick = viewModel::startDownload) { Text("ダウンロード") }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissUpdateDialog) { Text("後で") }
        }
    )
}
