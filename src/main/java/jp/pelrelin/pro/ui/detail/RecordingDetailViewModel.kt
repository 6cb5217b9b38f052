/*
 * Drives the recording detail screen: it reads a recording ID from the saved navigation state and
 * exposes the recording, its tags, bookmarks, playback speed and AI summary as read-only
 * StateFlows. Four loads start in init. The tag and bookmark loads keep collecting repository and
 * DAO flows, so the add and remove methods reach the screen through those flows rather than by
 * local edits. Recording edits such as rename and memo write to the repository and then patch the
 * in-memory copy. Each caught failure is logged, and most are shown through errorMessage in the UI
 * state, which also carries export success messages.
 */
package jp.pelrelin.pro.ui.detail

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import jp.pelrelin.pro.data.db.dao.BookmarkDao
import jp.pelrelin.pro.data.db.entity.BookmarkEntity
import jp.pelrelin.pro.domain.model.Bookmark
import jp.pelrelin.pro.domain.model.TranscriptionStatus
import jp.pelrelin.pro.domain.repository.RecordingRepository
import jp.pelrelin.pro.domain.repository.TagRepository
import jp.pelrelin.pro.service.ExportManager
import jp.pelrelin.pro.whisper.SummaryGenerator
import jp.pelrelin.pro.whisper.TranscriptionWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 録音詳細ViewModel
 *
 * 機能:
 * - savedStateHandleから recordingId を取得
 * - recordingRepository.getById() でデータ取得
 * - タグの取得・追加・削除（tagRepository経由）
 * - 文字起こし再試行（WorkManager + TranscriptionWorker）
 * - 削除、スター切り替え、名前変更、メモ保存
 * - 再生速度の状態管理
 * - ブックマーク管理（bookmarkDao）
 * - エクスポート（テキスト・PDF）
 * - テキスト共有（Intent.ACTION_SEND）
 * - AI要約生成（summaryGenerator経由）
 *
 * Hilt で注入
 */
@HiltViewModel
class RecordingDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val recordingRepository: RecordingRepository,
    private val tagRepository: TagRepository,
    private val workManager: WorkManager,
    private val bookmarkDao: BookmarkDao,
    private val exportManager: ExportManager,
    private val summaryGenerator: SummaryGenerator
) : ViewModel() {

    companion object {
        /**
         * Log tag used by every log call in this class.
         */
        private const val TAG = "RecordingDetailVM"
    }

    /** 画面のUI状態 */
    private val _uiState = MutableStateFlow(RecordingDetailUiState())
    /**
     * Screens observe this read-only view; only this class writes through _uiState, always via
     * update, so each change copies the current state.
     */
    val uiState: StateFlow<RecordingDetailUiState> = _uiState.asStateFlow()

    /** ナビゲーション引数から取得した録音ID */
    private val recordingId: Long =
        savedStateHandle.get<Long>("recordingId") ?: -1L

    /** 再生速度の状態管理 */
    private val _playbackSpeed = MutableStateFlow(1.0f)
    /**
     * Starts at normal speed 1.0 and changes only through setPlaybackSpeed, which clamps it.
     */
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    /** ブックマークの状態管理 */
    private val _bookmarks = MutableStateFlow<List<Bookmark>>(emptyList())
    val bookmarks: StateFlow<List<Bookmark>> = _bookmarks.asStateFlow()

    /** AI要約の状態管理 */
    private val _summaryText = MutableStateFlow<String?>(null)
    /**
     * Stays null until a summary is generated; a later failure leaves any earlier summary in
     * place.
     */
    val summaryText: StateFlow<String?> = _summaryText.asStateFlow()

    /** AI要約生成中フラグ */
    private val _isSummaryLoading = MutableStateFlow(false)
    val isSummaryLoading: StateFlow<Boolean> = _isSummaryLoading.asStateFlow()

    /**
     * recordingId falls back to -1 when the navigation argument is absent, and these loads run
     * with whatever value it holds. Each call launches its own coroutine, so the four loads run
     * independently and finish in no fixed order.
     */
    init {
        loadRecording()
        loadAllTags()
        loadTagsForRecording()
        loadBookmarks()
    }

    /**
     * 録音データを取得して状態に反映
     */
    fun loadRecording() {
        // isLoading is raised first and cleared on every branch below, including the exception
        // path, so the screen leaves the loading state whether this coroutine ends normally or
        // with an exception.
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true) }

                val recording = recordingRepository.getById(recordingId)
                // A null result is treated as not found rather than as an exception; an earlier
                // errorMessage is cleared only on the success branch.
                if (recording != null) {
                    _uiState.update {
                        it.copy(
                            recording = recording,
                            isLoading = false,
                            errorMessage = null
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = "録音データが見つかりません"
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "録音データ読み込みエラー", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "データの読み込みに失敗しました: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * すべてのタグを読み込み
     */
    private fun loadAllTags() {
        viewModelScope.launch {
            // collect does not return while the flow stays open, so this coroutine lives until
            // viewModelScope is cancelled and rewrites allTags on each emission.
            tagRepository.getAllTags().collect { tags ->
                _uiState.update { it.copy(allTags = tags) }
            }
        }
    }

    /**
     * この録音に付与されたタグを読み込み
     */
    private fun loadTagsForRecording() {
        viewModelScope.launch {
            // Same long-lived collection for this recording's tags; it is what makes onAddTag and
            // onRemoveTag visible on screen.
            tagRepository.getTagsForRecording(recordingId).collect { tags ->
                _uiState.update { it.copy(tags = tags) }
            }
        }
    }

    /**
     * タグを録音に追加
     * @param tagId 追加するタグのID
     */
    fun onAddTag(tagId: Long) {
        viewModelScope.launch {
            try {
                // tags is not touched here. The screen changes only when the flow
                // collected in loadTagsForRecording emits again.
                tagRepository.addTagToRecording(recordingId, tagId)
            } catch (e: Exception) {
                Log.e(TAG, "タグ追加エラー", e)
                _uiState.update {
                    it.copy(errorMessage = "タグの追加に失敗しました")
                }
            }
        }
    }

    /**
     * タグを録音から削除
     * @param tagId 削除するタグのID
     */
    fun onRemoveTag(tagId: Long) {
        viewModelScope.launch {
            try {
                // Only the failure path writes state here; a successful removal shows up through
                // the tag flow.
                tagRepository.removeTagFromRecording(recordingId, tagId)
            } catch (e: Exception) {
                Log.e(TAG, "タグ削除エラー", e)
                _uiState.update {
                    it.copy(errorMessage = "タグの削除に失敗しました")
                }
            }
        }
    }

    /**
     * 文字起こしを再試行
     */
    fun onRetryTranscribe() {
        // Reads the recording synchronously; if loading has not finished yet, the retry does
        // nothing and shows no message.
        val recording = _uiState.value.recording ?: return
        viewModelScope.launch {
            try {
                // The repository takes the status as the string "IN_PROGRESS", while the UI copy
                // below uses the enum. Both are set before the worker is queued, so the screen
                // shows progress right away.
                recordingRepository.updateTranscriptionStatus(
                    recording.callId, "IN_PROGRESS"
                )
                _uiState.update {
                    it.copy(
                        recording = it.recording?.copy(
                            transcriptionStatus = TranscriptionStatus.IN_PROGRESS
                        )
                    )
                }

                // The worker gets the call ID and file path from the loaded recording, not
                // recordingId. The keys "call_id" and "file_path" are the names the input is read
                // by, so they must stay in step with the worker.
                val workRequest = OneTimeWorkRequestBuilder<TranscriptionWorker>()
                    .setInputData(
                        workDataOf(
                            "call_id" to recording.callId,
                            "file_path" to recording.filePath
                        )
                    )
                    .build()
                // enqueue returns without waiting for the work to run; the transcription result is
                // not observed here.
                workManager.enqueue(workRequest)

                Log.i(TAG, "文字起こしワーカーをキューに登録: callId=${recording.callId}")
            } catch (e: Exception) {
                Log.e(TAG, "文字起こしリトライエラー", e)
                _uiState.update {
                    it.copy(errorMessage = "文字起こしの再試行に失敗しました")
                }
            }
        }
    }

    /**
     * 録音を削除
     */
    fun onDelete() {
        viewModelScope.launch {
            try {
                recordingRepository.deleteRecording(recordingId)
                // isDeleted is set only after the repository call returns, so on an exception it
                // stays false and errorMessage carries the exception text.
                _uiState.update { it.copy(isDeleted = true) }
                Log.i(TAG, "録音データ削除完了: id=$recordingId")
            } catch (e: Exception) {
                Log.e(TAG, "録音データ削除エラー", e)
                _uiState.update {
                    it.copy(errorMessage = "削除に失敗しました: ${e.message}")
                }
            }
        }
    }

    /**
     * スター（重要マーク）をトグル
     */
    fun onStarToggle() {
        viewModelScope.launch {
            try {
                recordingRepository.toggleStar(recordingId)
                // Instead of flipping the flag locally, the whole recording is reloaded.
                // loadRecording starts its own coroutine, so failures during that reload are
                // handled there and not by this catch.
                loadRecording()
            } catch (e: Exception) {
                Log.e(TAG, "スター切り替えエラー", e)
                _uiState.update {
                    it.copy(errorMessage = "スターの切り替えに失敗しました")
                }
            }
        }
    }

    /**
     * 連絡先名を変更
     * @param newName 新しい名前
     */
    fun renameRecording(newName: String) {
        viewModelScope.launch {
            try {
                // Blank input clears the name: "" or "   " becomes null, while " abc " is stored
                // untrimmed.
                val nameOrNull = newName.ifBlank { null }
                recordingRepository.updateContactName(recordingId, nameOrNull)
                // The local copy is patched to match; if no recording is loaded yet, recording
                // stays null and only the repository changes.
                _uiState.update {
                    it.copy(
                        recording = it.recording?.copy(contactName = nameOrNull)
                    )
                }
                Log.i(TAG, "名前変更完了: id=$recordingId, newName=$nameOrNull")
            } catch (e: Exception) {
                Log.e(TAG, "名前変更エラー", e)
                _uiState.update {
                    it.copy(errorMessage = "名前の変更に失敗しました")
                }
            }
        }
    }

    /**
     * メモを保存
     * @param memo メモテキスト
     */
    fun saveMemo(memo: String?) {
        viewModelScope.launch {
            try {
                // Unlike renaming, the memo is passed through as given, so an empty string is
                // stored as empty rather than null.
                recordingRepository.updateMemo(recordingId, memo)
                _uiState.update {
                    it.copy(
                        recording = it.recording?.copy(memo = memo)
                    )
                }
                Log.i(TAG, "メモ保存完了: id=$recordingId")
            } catch (e: Exception) {
                Log.e(TAG, "メモ保存エラー", e)
                _uiState.update {
                    it.copy(errorMessage = "メモの保存に失敗しました")
                }
            }
        }
    }

    // ==================== ブックマーク管理 ====================

    /**
     * ブックマークを読み込み
     */
    private fun loadBookmarks() {
        viewModelScope.launch {
            try {
                // Each emission replaces the whole list, mapping every entity field by field into
                // the domain Bookmark; addBookmark and deleteBookmark rely on this to refresh the
                // screen.
                bookmarkDao.getByRecordingId(recordingId).collect { bookmarkEntities ->
                    _bookmarks.value = bookmarkEntities.map { entity ->
                        Bookmark(
                            id = entity.id,
                            recordingId = entity.recordingId,
                            positionMs = entity.positionMs,
                            label = entity.label,
                            createdAt = entity.createdAt
                        )
                    }
                }
            } catch (e: Exception) {
                // A failure here is only logged: no errorMessage is set, the collection stops, and
                // bookmarks keeps its last emitted list.
                Log.e(TAG, "ブックマーク読み込みエラー", e)
            }
        }
    }

    /**
     * ブックマークを追加
     * @param positionMs ブックマーク位置（ミリ秒）
     * @param label ブックマークラベル
     */
    fun addBookmark(positionMs: Long, label: String) {
        viewModelScope.launch {
            try {
                // id and createdAt are omitted, so the BookmarkEntity defaults supply them;
                // position and label are stored without any check.
                val entity = BookmarkEntity(
                    recordingId = recordingId,
                    positionMs = positionMs,
                    label = label
                )
                bookmarkDao.insert(entity)
                Log.i(TAG, "ブックマーク追加: position=$positionMs, label=$label")
            } catch (e: Exception) {
                Log.e(TAG, "ブックマーク追加エラー", e)
                _uiState.update {
                    it.copy(errorMessage = "ブックマークの追加に失敗しました")
                }
            }
        }
    }

    /**
     * ブックマークを削除
     * @param bookmark 削除するブックマーク
     */
    fun deleteBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            try {
                // The domain bookmark is turned back into an entity with all five fields copied,
                // including id, before it goes to the DAO.
                val entity = BookmarkEntity(
                    id = bookmark.id,
                    recordingId = bookmark.recordingId,
                    positionMs = bookmark.positionMs,
                    label = bookmark.label,
                    createdAt = bookmark.createdAt
                )
                bookmarkDao.delete(entity)
                Log.i(TAG, "ブックマーク削除: id=${bookmark.id}")
            } catch (e: Exception) {
                Log.e(TAG, "ブックマーク削除エラー", e)
                _uiState.update {
                    it.copy(errorMessage = "ブックマークの削除に失敗しました")
                }
            }
        }
    }

    /**
     * 再生速度を変更
     * @param speed 再生速度（0.5〜2.0）
     */
    fun setPlaybackSpeed(speed: Float) {
        // Out-of-range values are clamped, not rejected: 3.0 becomes 2.0, 0.25 becomes 0.5, and
        // 1.5 is kept.
        _playbackSpeed.value = speed.coerceIn(0.5f, 2.0f)
    }

    // ==================== エクスポート ====================

    /**
     * テキストエクスポート
     * @param context コンテキスト
     */
    fun exportText(context: Context) {
        viewModelScope.launch {
            try {
                // return@launch leaves only this coroutine; with no recording loaded, the export
                // is skipped silently.
                val recording = _uiState.value.recording ?: return@launch
                val result = exportManager.exportToText(recording)
                // errorMessage carries both outcomes, so a successful export shows its file path
                // through the same field as failures.
                _uiState.update { it.copy(errorMessage = if (result.success) "エクスポートしました: ${result.filePath}" else "テキストのエクスポートに失敗しました") }
                Log.i(TAG, "テキストエクスポート完了: id=$recordingId")
            } catch (e: Exception) {
                Log.e(TAG, "テキストエクスポートエラー", e)
                _uiState.update {
                    it.copy(errorMessage = "テキストのエクスポートに失敗しました")
                }
            }
        }
    }

    /**
     * PDFエクスポート
     * @param context コンテキスト
     */
    fun exportPdf(context: Context) {
        viewModelScope.launch {
            try {
                val recording = _uiState.value.recording ?: return@launch
                // Mirrors exportText: result.success picks the message, and the file path appears
                // only on success.
                val result = exportManager.exportToPdf(recording)
                _uiState.update { it.copy(errorMessage = if (result.success) "エクスポートしました: ${result.filePath}" else "PDFのエクスポートに失敗しました") }
                Log.i(TAG, "PDFエクスポート完了: id=$recordingId")
            } catch (e: Exception) {
                Log.e(TAG, "PDFエクスポートエラー", e)
                _uiState.update {
                    it.copy(errorMessage = "PDFのエクスポートに失敗しました")
                }
            }
        }
    }

    /**
     * テキスト共有
     * @param context コンテキスト
     */
    fun shareText(context: Context) {
        // Runs synchronously without a coroutine and does nothing when no recording is loaded.
        val recording = _uiState.value.recording ?: return
        val text = recording.transcriptionText ?: "文字起こしテキストがありません"
        // The subject name falls back in order: contactName, then phoneNumber, then "不明". A
        // recording with no contact name but with a number uses the number.
        val contactName = recording.contactName ?: recording.phoneNumber ?: "不明"

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, "録音文字起こし: $contactName")
        }
        // createChooser wraps the intent so the system shows an app picker each time rather than
        // opening a saved default.
        context.startActivity(Intent.createChooser(shareIntent, "文字起こしを共有"))
    }

    // ==================== AI要約 ====================

    /**
     * AI要約を生成
     */
    fun generateSummary() {
        val recording = _uiState.value.recording ?: return
        val transcriptionText = recording.transcriptionText

        // The check runs before launching, so null or whitespace-only text sets the message at
        // once and no loading flag is raised.
        if (transcriptionText.isNullOrBlank()) {
            _uiState.update {
                it.copy(errorMessage = "文字起こしテキストがないため要約できません")
            }
            return
        }

        viewModelScope.launch {
            try {
                // The flag is set inside the coroutine and cleared in finally, so it drops after
                // success and failure alike.
                _isSummaryLoading.value = true

                val summary = summaryGenerator.generateSummary(
                    transcriptionText,
                    recording.durationMs
                )

                // The result is the short summary followed by one key point per line, and trim
                // drops the final newline. For shortSummary "A" and keyPoints ["x", "y"], the text
                // is "A\nx\ny".
                _summaryText.value = buildString {
                    append(summary.shortSummary).append("\n")
                    summary.keyPoints.forEach { point ->
                        append(point).append("\n")
                    }
                }.trim()
                Log.i(TAG, "AI要約生成完了: id=$recordingId")
            } catch (e: Exception) {
                Log.e(TAG, "AI要約生成エラー", e)
                _uiState.update {
                    it.copy(errorMessage = "要約の生成に失敗しました: ${e.message}")
                }
            } finally {
                _isSummaryLoading.value = false
            }
        }
    }
}
