package jp.pelrelin.pro.ui.voicerecorder

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.data.preferences.AppPreferences
import jp.pelrelin.pro.domain.model.CallType
import jp.pelrelin.pro.domain.repository.RecordingRepository
import jp.pelrelin.pro.service.AudioRecorder
import jp.pelrelin.pro.service.StorageManager
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ボイスレコーダー（手動録音）画面用 ViewModel
 *
 * 通話録音と同じ AudioRecorder で録音し、CallType.MANUAL として保存する。
 */
@HiltViewModel
class VoiceRecorderViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingRepository: RecordingRepository
) : ViewModel() {

    private val audioRecorder = AudioRecorder(context, AppPreferences(context), StorageManager(context, recordingRepository))

    private val _uiState = MutableStateFlow(VoiceRecorderUiState())
    val uiState: StateFlow<VoiceRecorderUiState> = _uiState.asStateFlow()

    private var tickerJob: Job? = null
    private var currentCallId: String? = null
    private var startedAtMs = 0L

    /**
     * 録音開始。経過時間と音量を約100msごとに更新する。
     */
    fun startRecording() {
        if (_uiState.value.isRecording) return
        val now = System.currentTimeMillis()
        val callId = "manual_$now"
        audioRecorder.startRecording(callId, isLineCall = false)
            .onSuccess {
                currentCallId = callId
                startedAtMs = now
                _uiState.value = VoiceRecorderUiState(isRecording = true)
                val startedAtClock = SystemClock.elapsedRealtime()
                tickerJob = viewModelScope.launch {
                    while (isActive) {
                        delay(100)
                        _uiState.update {
                            it.copy(
                                elapsedTimeMs = SystemClock.elapsedRealtime() - startedAtClock,
                                amplitude = (audioRecorder.currentAmplitude / 32767f).coerceIn(0f, 1f)
                            )
                        }
                    }
                }
            }
            .onFailure { error ->
                Log.e(TAG, "録音の開始に失敗しました", error)
                _uiState.update { it.copy(savedMessage = "録音を開始できませんでした") }
            }
    }

    /**
     * 録音停止。ファイルを録音一覧に保存する。
     */
    fun stopRecording() {
        if (!_uiState.value.isRecording) return
        tickerJob?.cancel()
        tickerJob = null
        val callId = currentCallId ?: return
        currentCallId = null
        val result = audioRecorder.stopRecording()
        _uiState.update { it.copy(isRecording = false, amplitude = 0f) }
        if (result == null) {
            _uiState.update { it.copy(savedMessage = "録音の保存に失敗しました") }
            return
        }
        viewModelScope.launch {
            try {
                recordingRepository.insertRecording(
                    RecordingEntity(
                        callId = callId,
                        filePath = result.file.absolutePath,
                        durationMs = result.durationMs,
                        callType = CallType.MANUAL.name,
                        isLineCall = false,
                        timestamp = startedAtMs,
                        audioSource = result.audioSource,
                        fileSizeBytes = result.file.length()
                    )
                )
                _uiState.update { it.copy(savedMessage = "録音を保存しました") }
            } catch (e: Exception) {
                Log.e(TAG, "録音の保存に失敗しました: callId=$callId", e)
                _uiState.update { it.copy(savedMessage = "録音の保存に失敗しました") }
            }
        }
    }

    override fun onCleared() {
        // Leaving the screen mid-recording must not leave the recorder thread running.
        if (_uiState.value.isRecording) audioRecorder.stopRecording()
    }

    companion object {
        private const val TAG = "VoiceRecorderVM"
    }
}
