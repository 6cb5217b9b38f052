package jp.pelrelin.pro.ui.detail

import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.domain.model.TranscriptionStatus
import jp.pelrelin.pro.ui.components.BackTopAppBar
import jp.pelrelin.pro.ui.components.WaveformView
import jp.pelrelin.pro.ui.components.extractAmplitudes
import kotlinx.coroutines.delay

/** Speeds offered for playback, within the 0.5..2.0 range setPlaybackSpeed keeps. */
private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/**
 * 録音詳細画面。再生・ブックマーク・タグ・名前/メモ・文字起こし・エクスポート・要約を扱う。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingDetailScreen(
    recordingId: Long,
    onBack: () -> Unit,
    onNavigateToEditor: (Long) -> Unit,
    viewModel: RecordingDetailViewModel = appViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val playbackSpeed by viewModel.playbackSpeed.collectAsState()
    val bookmarks by viewModel.bookmarks.collectAsState()
    val summaryText by viewModel.summaryText.collectAsState()
    val isSummaryLoading by viewModel.isSummaryLoading.collectAsState()
    val context = LocalContext.current

    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var amplitudes by remember { mutableStateOf<List<Float>>(emptyList()) }
    var bookmarkLabel by remember { mutableStateOf("") }
    var showTagPicker by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var name by remember(uiState.recording?.id) { mutableStateOf(uiState.recording?.contactName ?: "") }
    var memo by remember(uiState.recording?.id) { mutableStateOf(uiState.recording?.memo ?: "") }

    DisposableEffect(Unit) {
        onDispose { player?.release() }
    }
    // The view model loads once; coming back here (e.g. from the editor) reloads what may have changed.
    var entered by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (entered) viewModel.loadRecording() else entered = true
    }
    LaunchedEffect(uiState.isDeleted) {
        if (uiState.isDeleted) onBack()
    }
    LaunchedEffect(uiState.recording?.filePath) {
        uiState.recording?.filePath?.let { amplitudes = extractAmplitudes(it) }
    }
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            positionMs = player?.currentPosition?.toLong() ?: 0L
            delay(500)
        }
    }
    LaunchedEffect(playbackSpeed) {
        player?.takeIf { it.isPlaying }?.playbackParams = PlaybackParams().setSpeed(playbackSpeed)
    }

    fun togglePlayback(filePath: String) {
        val mp = player ?: try {
            MediaPlayer().apply {
                setDataSource(filePath)
                prepare()
                setOnCompletionListener { isPlaying = false; positionMs = 0L }
            }.also { player = it }
        } catch (e: Exception) {
            return
        }
        if (mp.isPlaying) {
            mp.pause()
            positionMs = mp.currentPosition.toLong()
            isPlaying = false
        } else {
            mp.playbackParams = PlaybackParams().setSpeed(playbackSpeed)
            mp.start()
            isPlaying = true
        }
    }

    Scaffold(
        topBar = {
            BackTopAppBar(
                title = "録音詳細",
                onBack = onBack,
                actions = {
                    val starred = uiState.recording?.isStarred == true
                    IconButton(onClick = { viewModel.onStarToggle() }) {
                        Icon(
                            if (starred) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = if (starred) "スターを外す" else "スターを付ける"
                        )
                    }
                    IconButton(onClick = { showDeleteConfirm = true }) {
                        Icon(Icons.Filled.Delete, contentDescription = "削除")
                    }
                }
            )
        }
    ) { padding ->
        val recording = uiState.recording
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            uiState.errorMessage?.let { message ->
                item {
                    Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
                }
            }
            if (recording == null) {
                if (uiState.isLoading) item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
                return@LazyColumn
            }
            item {
                Column { RecordingInfoColumnContent(recording) }
            }
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    WaveformView(
                        amplitudes = amplitudes,
                        currentProgress = if (recording.durationMs > 0) positionMs.toFloat() / recording.durationMs else 0f
                    )
                    Text("${formatDuration(positionMs)} / ${formatDuration(recording.durationMs)}")
                    Button(onClick = { togglePlayback(recording.filePath) }) {
                        Text(if (isPlaying) "一時停止" else "再生")
                    }
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        PLAYBACK_SPEEDS.forEach { speed ->
                            FilterChip(
                                selected = playbackSpeed == speed,
                                onClick = { viewModel.setPlaybackSpeed(speed) },
                                label = { Text("${speed}x") },
                                modifier = Modifier.padding(end = 4.dp)
                            )
                        }
                    }
                }
            }
            item { SectionTitle("ブックマーク") }
            item {
                Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = bookmarkLabel, onValueChange = { bookmarkLabel = it },
                        label = { Text("ラベル") }, singleLine = true, modifier = Modifier.weight(1f)
                    )
                    // The bookmark is set at the player's current position.
                    OutlinedButton(onClick = {
                        viewModel.addBookmark(player?.currentPosition?.toLong() ?: positionMs, bookmarkLabel)
                        bookmarkLabel = ""
                    }, modifier = Modifier.padding(start = 8.dp)) { Text("ブックマーク追加") }
                }
            }
            items(bookmarks, key = { it.id }) { bookmark ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("${formatDuration(bookmark.positionMs)}  ${bookmark.label}", modifier = Modifier.weight(1f))
                    IconButton(onClick = { viewModel.deleteBookmark(bookmark) }) {
                        Icon(Icons.Filled.Delete, contentDescription = "ブックマークを削除")
                    }
                }
            }
            item { SectionTitle("タグ") }
            item {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp).horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    uiState.tags.forEach { tag ->
                        AssistChip(
                            onClick = { viewModel.onRemoveTag(tag.id) },
                            label = { Text(tag.name) },
                            trailingIcon = { Icon(Icons.Filled.Close, contentDescription = "タグを外す") },
                            modifier = Modifier.padding(end = 4.dp)
                        )
                    }
                    TextButton(onClick = { showTagPicker = true }) { Text("タグ追加") }
                }
            }
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    OutlinedTextField(
                        value = name, onValueChange = { name = it },
                        label = { Text("連絡先名") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    TextButton(onClick = { viewModel.renameRecording(name) }) { Text("名前を保存") }
                    OutlinedTextField(
                        value = memo, onValueChange = { memo = it },
                        label = { Text("メモ") }, modifier = Modifier.fillMaxWidth()
                    )
                    TextButton(onClick = { viewModel.saveMemo(memo) }) { Text("メモを保存") }
                }
            }
            item {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(onClick = { viewModel.exportText(context) }) { Text("テキスト出力") }
                    OutlinedButton(onClick = { viewModel.exportPdf(context) }) { Text("PDF出力") }
                    OutlinedButton(onClick = { viewModel.shareText(context) }) { Text("共有") }
                }
            }
            item { SectionTitle("要約") }
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    Button(onClick = { viewModel.generateSummary() }, enabled = !isSummaryLoading) {
                        Text(if (isSummaryLoading) "要約を生成中…" else "要約を生成")
                    }
                    summaryText?.let { Text(it) }
                }
            }
            item { SectionTitle("文字起こし") }
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text(
                        "状態: " + when (recording.transcriptionStatus) {
                            TranscriptionStatus.PENDING -> "待機中"
                            TranscriptionStatus.IN_PROGRESS -> "処理中"
                            TranscriptionStatus.COMPLETED -> "完了"
                            TranscriptionStatus.FAILED -> "失敗"
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(recording.transcriptionText ?: "文字起こしテキストがありません")
                    Row {
                        TextButton(onClick = { onNavigateToEditor(recordingId) }) { Text("編集") }
                        TextButton(onClick = { viewModel.onRetryTranscribe() }) { Text("文字起こしを再試行") }
                    }
                }
            }
        }
    }

    if (showTagPicker) {
        val available = uiState.allTags.filter { tag -> uiState.tags.none { it.id == tag.id } }
        AlertDialog(
            onDismissRequest = { showTagPicker = false },
            title = { Text("タグを選択") },
            text = {
                Column {
                    if (available.isEmpty()) Text("追加できるタグがありません")
                    available.forEach { tag ->
                        TextButton(onClick = {
                            viewModel.onAddTag(tag.id)
                            showTagPicker = false
                        }) { Text(tag.name) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showTagPicker = false }) { Text("閉じる") } }
        )
    }

    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("録音を削除") },
            text = { Text("この録音を削除しますか？") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    viewModel.onDelete()
                }) { Text("削除する") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("キャンセル") } }
        )
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
    )
}
