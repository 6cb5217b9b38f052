/*
 * Transcribes call audio in near real time through the native WhisperJni bindings. start creates
 * the native context, and feedAudio appends samples until 80000 (5 s at 16 kHz) accumulate, then
 * hands a chunk to processChunk, which emits a non-final PartialResult on results. stop turns off
 * feeding, waits for any running chunk, transcribes the leftover audio as a final result and frees
 * the context. audioBuffer is guarded by its own monitor, while nativeLock serializes every use
 * and release of contextPtr, and start must run before feedAudio or samples are dropped.
 */
package jp.pelrelin.pro.whisper

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * リアルタイム文字起こしエンジン
 *
 * 通話中に音声を5秒間隔のチャンクで文字起こし。
 * whisper.cppのC++レイヤーで実処理。
 */
@Singleton
class RealTimeTranscriber @Inject constructor() {

    companion object {
        private const val TAG = "RealTimeTranscriber"
        private const val SAMPLE_RATE = 16000
        private const val CHUNK_DURATION_SEC = 5
        /**
         * 16000 × 5 gives 80000 samples per chunk.
         */
        private const val CHUNK_SIZE = SAMPLE_RATE * CHUNK_DURATION_SEC
    }

    /**
     * With replay = 1, a collector that subscribes late still receives the most recent result.
     */
    private val _results = MutableSharedFlow<PartialResult>(replay = 1)
    val results: SharedFlow<PartialResult> = _results

    private var contextPtr: Long = 0L
    @Volatile private var isActive = false
    private val audioBuffer = mutableListOf<Float>()
    // Held while the native context is used or freed, so stop never frees it under a running chunk.
    private val nativeLock = Mutex()

    data class PartialResult(
        val text: String,
        val isFinal: Boolean = false,
        val timestampMs: Long = System.currentTimeMillis()
    )

    /**
     * リアルタイム文字起こし開始
     * @param modelPath Whisperモデルファイルパス
     */
    suspend fun start(modelPath: String) = withContext(Dispatchers.IO) {
        if (!WhisperJni.isAvailable()) {
            Log.w(TAG, "whisper.cppが利用できません")
            return@withContext
        }
        // A zero pointer ends start with isActive still false, so later feedAudio calls ignore
        // their samples.
        contextPtr = WhisperJni.initContextFromFile(modelPath)
        if (contextPtr == 0L) {
            Log.e(TAG, "whisperコンテキスト初期化失敗")
            return@withContext
        }
        isActive = true
        // Discards any audio left over from a previous session.
        synchronized(audioBuffer) { audioBuffer.clear() }
        Log.i(TAG, "リアルタイム文字起こし開始")
    }

    /**
     * 通話音声データを投入
     */
    suspend fun feedAudio(samples: FloatArray) {
        if (!isActive) return
        val shouldProcess: Boolean
        synchronized(audioBuffer) {
            audioBuffer.addAll(samples.toList())
            // 5秒分溜まったら処理
            shouldProcess = audioBuffer.size >= CHUNK_SIZE
        }
        // processChunk runs after the monitor is released, so two concurrent feeds can both
        // trigger a chunk, and nativeLock serializes their native work.
        if (shouldProcess) {
            processChunk()
        }
    }

    private suspend fun processChunk() = withContext(Dispatchers.IO) {
        if (contextPtr == 0L) return@withContext
        val chunk: FloatArray
        synchronized(audioBuffer) {
            // Copies at most 80000 samples from the front but removes only the first 40000, so
            // with exactly 80000 buffered, 40000 remain and the next chunk fires after 40000 more
            // arrive, repeating half of the previous audio.
            chunk = audioBuffer.take(CHUNK_SIZE).toFloatArray()
            // 50%オーバーラップ: 半分残す
            if (audioBuffer.size >= CHUNK_SIZE / 2) {
                audioBuffer.subList(0, CHUNK_SIZE / 2).clear()
            }
        }
        // The chunk is copied before waiting on the mutex, so the buffer monitor is never held
        // during native work.
        nativeLock.lock()
        try {
            // stop may have freed the context while this chunk waited for the lock.
            if (contextPtr == 0L) return@withContext
            val segmentCount = WhisperJni.fullTranscribe(
                contextPtr, chunk, 4, "ja", false
            )
            // Segment texts are joined without separators and trimmed, and zero segments emit
            // nothing.
            if (segmentCount > 0) {
                val sb = StringBuilder()
                for (i in 0 until segmentCount) {
                    sb.append(WhisperJni.getTextSegment(contextPtr, i))
                }
                _results.emit(PartialResult(text = sb.toString().trim(), isFinal = false))
            }
        } catch (e: Exception) {
            // A failed chunk is only logged and dropped, and finally still releases the mutex.
            Log.e(TAG, "チャンク文字起こし失敗", e)
        } finally {
            nativeLock.unlock()
        }
    }

    /**
     * リアルタイム文字起こし停止
     */
    suspend fun stop(): Int = withContext(Dispatchers.IO) {
        // Cleared first so that feedAudio ignores new samples while the final pass runs.
        isActive = false
        // Waits for a chunk still being transcribed before the final pass and the free.
        nativeLock.withLock {
            // 残りのバッファを処理
            if (synchronized(audioBuffer) { audioBuffer.isNotEmpty() } && contextPtr != 0L) {
                val remaining: FloatArray
                synchronized(audioBuffer) {
                    remaining = audioBuffer.toFloatArray()
                }
                // Leftover audio of 16000 samples or fewer is discarded without transcription.
                if (remaining.size > SAMPLE_RATE) { // 1秒以上ある場合
                    try {
                        val count = WhisperJni.fullTranscribe(
                            contextPtr, remaining, 4, "ja", false
                        )
                        if (count > 0) {
                            val sb = StringBuilder()
                            for (i in 0 until count) {
                                sb.append(WhisperJni.getTextSegment(contextPtr, i))
                            }
                            // Only this path marks a result as final.
                            _results.emit(PartialResult(text = sb.toString().trim(), isFinal = true))
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "最終チャンク処理失敗", e)
                    }
                }
            }

            // コンテキスト解放
            if (contextPtr != 0L) {
                // Freed and zeroed inside the lock, so a processChunk waiting on nativeLock sees 0
                // and returns.
                WhisperJni.freeContext(contextPtr)
                contextPtr = 0L
            }
            synchronized(audioBuffer) { audioBuffer.clear() }
        }
        // This call is the last expression in the block, so the Int that Log.i returns becomes
        // stop's result.
        Log.i(TAG, "リアルタイム文字起こし停止")
    }
}
