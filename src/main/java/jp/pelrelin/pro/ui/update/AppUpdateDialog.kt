package jp.pelrelin.pro.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.domain.model.AppUpdateInfo

/**
 * アップデート通知ダイアログ。AppUpdateViewModel の updateInfo を表示する。
 */
@Composable
fun AppUpdateDialog(
    updateInfo: AppUpdateInfo,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("アップデートがあります") },
        text = {
            Column {
                Text("バージョン ${updateInfo.latestVersionName}")
                Spacer(Modifier.height(8.dp))
                Text(updateInfo.releaseNotes)
            }
        },
        confirmButton = {
            TextButton(onClick = onDownload) { Text("ダウンロード") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("後で") }
        }
    )
}
