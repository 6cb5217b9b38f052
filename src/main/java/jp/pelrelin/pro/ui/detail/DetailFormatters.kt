package jp.pelrelin.pro.ui.detail

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One label/value line of the recording metadata.
 */
@Composable
fun MetadataRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(
            text = label,
            modifier = Modifier.width(100.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Epoch milliseconds as local "yyyy/MM/dd HH:mm". */
fun formatTimestamp(timestampMs: Long): String =
    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(Date(timestampMs))

/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
fun formatDuration(durationMs: Long): String {
    val totalSec = durationMs / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) String.format(Locale.JAPAN, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.JAPAN, "%d:%02d", m, s)
}

/** Bytes as "B", "KB" or "MB", the latter two with one decimal. */
fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.JAPAN, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.JAPAN, "%.1f MB", bytes / (1024.0 * 1024.0))
}
