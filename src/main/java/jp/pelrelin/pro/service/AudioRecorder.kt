package jp.pelrelin.pro.service

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.RandomAccessFile
import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.data.preferences.AppPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * 通話音声を 16kHz モノラル 16bit PCM の WAV（44バイトヘッダ）として録音する。
 * 読み取りと書き込みは専用スレッドで行い、呼び出し側（メインスレッド）はブロックしない。
 */
@Singleton
class AudioRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appPreferences: AppPreferences,
    private val storageManager: StorageManager
) {
    companion object {
        private const val TAG = "AudioRecorder"
        const val SAMPLE_RATE = 16000
        private const val WAV_HEADER_SIZE = 44

        /** 設定に保存される音源名（AudioTestManager と同じ名前） */
        private val SOURCES = mapOf(
            "VOICE_CALL" to MediaRecorder.AudioSource.VOICE_CALL,
            "VOICE_COMMUNICATION" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            "MIC" to MediaRecorder.AudioSource.MIC
        )
        private const val DEFAULT_SOURCE = "MIC"
    }

    private var audioRecord: AudioRecord? = null
    private var writerThread: Thread? = null
    private var outputFile: File? = null
    private var sourceName = DEFAULT_SOURCE

    @Volatile
    private var isRecording = false

    @Volatile
    private var samplesWritten = 0L

    /** 直近に読み取ったバッファのピーク振幅（0..32767） */
    @Volatile
    var currentAmplitude: Int = 0
        private set

    @SuppressLint("MissingPermission")
    fun startRecording(callId: String, isLineCall: Boolean): Result<File> = runCatching {
        check(!isRecording) { "既に録音中です" }
        val preferred = runBlocking { appPreferences.preferredAudioSource.first() }
        sourceName = preferred?.takeIf { it in SOURCES } ?: DEFAULT_SOURCE
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            SAMPLE_RATE / 10 * 2
        )
        val record = AudioRecord(
            SOURCES.getValue(sourceName), SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            error("AudioRecordを初期化できません: source=$sourceName")
        }
        val prefix = if (isLineCall) "line" else "call"
        val file = File(storageManager.getRecordingsDir(), "${prefix}_${callId}_${System.currentTimeMillis()}.wav")
        val out = RandomAccessFile(file, "rw")
        out.setLength(0)
        out.write(wavHeader(0))
        record.startRecording()
        audioRecord = record
        outputFile = file
        samplesWritten = 0
        currentAmplitude = 0
        isRecording = true
        writerThread = Thread({ writeLoop(record, out, bufferSize) }, "AudioRecorder").apply { start() }
        Log.i(TAG, "録音開始: ${file.name}, source=$sourceName")
        file
    }

    fun stopRecording(): RecordingResult? {
        val record = audioRecord ?: return null
        val file = outputFile ?: return null
        isRecording = false
        writerThread?.join()
        record.stop()
        record.release()
        audioRecord = null
        writerThread = null
        outputFile = null
        currentAmplitude = 0
        val durationMs = samplesWritten * 1000 / SAMPLE_RATE
        Log.i(TAG, "録音停止: ${file.name}, duration=${durationMs}ms")
        return RecordingResult(file, durationMs, sourceName, SAMPLE_RATE)
    }

    private fun writeLoop(record: AudioRecord, out: RandomAccessFile, bufferSize: Int) {
        val buffer = ByteArray(bufferSize)
        try {
            while (isRecording) {
                val read = record.read(buffer, 0, buffer.size)
                if (read <= 0) continue
                val bytes = read - read % 2
                out.write(buffer, 0, bytes)
                samplesWritten += bytes / 2
                var peak = 0
                for (i in 0 until bytes step 2) {
                    val sample = (buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)
                    peak = maxOf(peak, kotlin.math.abs(sample.toShort().toInt()))
                }
                currentAmplitude = minOf(peak, Short.MAX_VALUE.toInt())
            }
            out.seek(0)
            out.write(wavHeader(samplesWritten * 2))
        } catch (e: Exception) {
            Log.e(TAG, "録音データの書き込みに失敗しました", e)
        } finally {
            out.close()
        }
    }

    /** 16kHz モノラル 16bit PCM の RIFF/WAVE ヘッダ */
    private fun wavHeader(dataSize: Long): ByteArray {
        val header = java.nio.ByteBuffer.allocate(WAV_HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt((36 + dataSize).toInt()).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(dataSize.toInt())
        return header.array()
    }
}
