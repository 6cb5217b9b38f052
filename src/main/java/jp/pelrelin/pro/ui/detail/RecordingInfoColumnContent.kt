/*
 * Renders a recording's details inside a 16dp-padded column. A header row shows an icon, tint and
 * text label chosen by the recording's call type, and metadata rows follow for timestamp,
 * duration, audio source and file size. Each of the three when expressions is used as a value and
 * lists the five CallType cases with no else branch. A new call type therefore must be added to
 * all three before this compiles. Formatting is delegated to formatTimestamp, formatDuration and
 * formatFileSize, and row layout to MetadataRow.
 */
package jp.pelrelin.pro.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.domain.model.CallType
import jp.pelrelin.pro.domain.model.Recording

@Composable
fun ColumnScope.RecordingInfoColumnContent(recording: Recording) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Icon, tint and label come from separate when expressions over the same callType, so
            // a type's branches must be kept in step across all three.
            val icon = when (recording.callType) {
                CallType.INCOMING -> Icons.Filled.CallReceived; CallType.OUTGOING -> Icons.Filled.CallMade
                CallType.LINE -> Icons.Filled.Chat; CallType.MANUAL -> Icons.Filled.Mic
                CallType.UNKNOWN -> Icons.Filled.Phone
            }
            val tint = when (recording.callType) {
                CallType.INCOMING -> MaterialTheme.colorScheme.primary; CallType.OUTGOING -> MaterialTheme.colorScheme.tertiary
                // LINE uses a fixed colour instead of a colorScheme entry, so it stays the same
                // whatever theme is active.
                CallType.LINE -> Color(0xFF06C755); CallType.MANUAL -> MaterialTheme.colorScheme.secondary
                CallType.UNKNOWN -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            // contentDescription is null because the Text beside the icon already names the call
            // type.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
            val label = when (recording.callType) {
                CallType.INCOMING -> "着信"; CallType.OUTGOING -> "発信"; CallType.LINE -> "LINE通話"
                CallType.MANUAL -> "手動録音"; CallType.UNKNOWN -> "不明"
            }
            Text(text = label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))
        // Timestamp, duration and size pass through formatters before display, while audioSource
        // is shown exactly as stored.
        MetadataRow("日時", formatTimestamp(recording.timestamp))
        MetadataRow("通話時間", formatDuration(recording.durationMs))
        MetadataRow("音声ソース", recording.audioSource)
        MetadataRow("ファイルサイズ", formatFileSize(recording.fileSizeBytes))
    }
}
