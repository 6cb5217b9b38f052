/*
 * Checks three capture sources one after another and reports whether each can record and how loud
 * its input is. Each check opens an AudioRecord at 16 kHz, mono, 16-bit PCM, reads for about three
 * seconds and reduces the samples to an average and a peak absolute amplitude. testAllSources runs
 * on the IO dispatcher and calls testSource once per source in sequence, so only one recorder is
 * open at a time. Every failure is returned as a TestResult with isAvailable false and a message,
 * not thrown.
 */
package jp.pelrelin.pro.service

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 音源取得テストマネージャー。
 * 各音源の受信状態を確認し、取得可否を報告する。
 */
@Singleton
class AudioTestManager @Inject constructor() {
  companion object {
    private const val TAG = "AudioTestManager"
    private const val TEST_DURATION_MS = 3000L
    private const val SAMPLE_RATE = 16000
  }

  /**
   * 音源テスト結果。
   */
  data class TestResult(
    val source: Int,
    val sourceName: String,
    val isAvailable: Boolean,
    val averageAmplitude: Double = 0.0,
    val peakAmplitude: Int = 0,
    val errorMessage: String? = null,
  )

  /**
   * 全音源をテストし、各音源の取得可否を返す。
   */
  suspend fun testAllSources(): List<TestResult> = withContext(Dispatchers.IO) {
    val sourcesToTest = listOf(
      MediaRecorder.AudioSource.VOICE_CALL to "VOICE_CALL",
      MediaRecorder.AudioSource.VOICE_COMMUNICATION to "VOICE_COMMUNICATION",
      MediaRecorder.AudioSource.MIC to "MIC",
    )

    sourcesToTest.map { (source, name) ->
      testSource(source, name)
    }
  }

  private fun testSource(source: Int, sourceName: String): TestResult {
    val minBufferSize = AudioRecord.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )

    // getMinBufferSize signals unsupported parameters with negative error codes, which would
    // otherwise be used as buffer sizes below.
    if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
      return TestResult(
        source = source,
        sourceName = sourceName,
        isAvailable = false,
        errorMessage = "バッファサイズ取得失敗",
      )
    }

    val audioRecord = try {
      AudioRecord(
        source,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        minBufferSize * 2,
      )
    } catch (e: Exception) {
      // A source that cannot be opened is reported as unavailable, and the remaining sources are
      // still tested.
      Log.w(TAG, "$sourceName: 初期化失敗", e)
      return TestResult(
        source = source,
        sourceName = sourceName,
        isAvailable = false,
        errorMessage = e.message,
      )
    }

    // A constructor that does not throw can still leave the recorder unusable, so its state is
    // checked and its native resources released before reporting failure.
    if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
      audioRecord.release()
      return TestResult(
        source = source,
        sourceName = sourceName,
        isAvailable = false,
        errorMessage = "初期化状態不正",
      )
    }

    return try {
      audioRecord.startRecording()
      val buffer = ShortArray(minBufferSize)
      var totalAmplitude = 0.0
      var peakAmplitude = 0
      var sampleCount = 0

      val startTime = System.currentTimeMillis()
      // The loop is bounded by elapsed wall-clock time, not by a sample count, and any read that
      // returns zero or a negative error code adds nothing.
      while (System.currentTimeMillis() - startTime < TEST_DURATION_MS) {
        val read = audioRecord.read(buffer, 0, buffer.size)
        if (read > 0) {
          for (i in 0 until read) {
            // The sample is widened to Int before abs, so -32768 becomes 32768 and does not
            // overflow.
            val amplitude = kotlin.math.abs(buffer[i].toInt())
            totalAmplitude += amplitude
            if (amplitude > peakAmplitude) {
              peakAmplitude = amplitude
            }
            sampleCount++
          }
        }
      }

      // Example: about 48000 samples over three seconds with a summed amplitude of 4,800,000 gives
      // an average of 100.0. If no read returned data, the count stays zero and the average is
      // 0.0.
      val avgAmplitude = if (sampleCount > 0) totalAmplitude / sampleCount else 0.0
      Log.i(TAG, "$sourceName: 平均振幅=${"%.1f".format(avgAmplitude)}, ピーク=$peakAmplitude")

      TestResult(
        source = source,
        sourceName = sourceName,
        isAvailable = true,
        averageAmplitude = avgAmplitude,
        peakAmplitude = peakAmplitude,
      )
    } catch (e: Exception) {
      Log.e(TAG, "$sourceName: テスト中にエラー", e)
      TestResult(
        source = source,
        sourceName = sourceName,
        isAvailable = false,
        errorMessage = e.message,
      )
    } finally {
      // stop can throw if recording never started, and ignoring that lets release run on every
      // path.
      try {
        audioRecord.stop()
      } catch (_: Exception) {
        // ignore
      }
      audioRecord.release()
    }
  }
}
