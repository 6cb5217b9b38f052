package jp.pelrelin.pro.whisper

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 話者分離エンジン（Speaker Diarization）。
 *
 * 音声データから「誰が話しているか」を識別し、
 * 時間区間ごとに話者ラベル（話者0、話者1）を付与する。
 *
 * 実装方針：
 * エネルギーベースの音声活動検出（VAD） + エネルギー変化量による簡易な話者切り替え推定
 *
 * 制限：
 * - 識別できる話者は2人まで
 * - 重複発話（overlap）は非対応
 */
@Singleton
class SpeakerDiarizer @Inject constructor() {

    companion object {
        private const val TAG = "SpeakerDiarizer"
        private const val FRAME_SIZE_MS = 30                    // フレーム幅30ms
        private const val SAMPLE_RATE = 16000                  // 16kHz モノラル
        private const val ENERGY_THRESHOLD = 500.0             // 音声区間判定の閾値（16bit 振幅基準）
    }

    /**
     * 話者セグメント。
     *
     * @param speakerId  話者ID（0始まり: 話者0, 話者1, …）
     * @param startMs    開始時刻（ミリ秒）
     * @param endMs      終了時刻（ミリ秒）
     * @param confidence 識別精度（0〜1）
     */
    data class SpeakerSegment(
        val speakerId: Int,
        val startMs: Long,
        val endMs: Long,
        val confidence: Float = 1.0f
    )

    /**
     * 音声データから話者セグメントを抽出する。
     *
     * @param pcmData 音声データ（FloatArray, 16kHz モノラル）
     * @return 話者セグメントのリスト（時刻順）
     */
    suspend fun diarize(pcmData: FloatArray): List<SpeakerSegment> = withContext(Dispatchers.IO) {
        // At 16 kHz and 30 ms each frame holds 480 samples; the last frame may be shorter.
        val frameSamples = SAMPLE_RATE * FRAME_SIZE_MS / 1000  // 1フレームのサンプル数
        val segments = mutableListOf<SpeakerSegment>()

        var currentSpeaker = 0
        var segmentStart: Long = 0
        var isSpeaking = false
        var prevEnergy = 0.0

        var i = 0
        while (i < pcmData.size) {
            val frame = pcmData.sliceArray(i until min(i + frameSamples, pcmData.size))
            // This is the RMS of the frame, averaged over the frame's own length. An empty input
            // skips the loop and yields an empty list.
            val energy = sqrt(frame.map { (it * it).toDouble() }.average())
            // This is the frame's start time, e.g. i = 480 gives 30 ms.
            val timeMs = i.toLong() * 1000 / SAMPLE_RATE

            // 16bit 振幅基準の閾値を正規化 PCM（-1〜1）の値域に換算して比較
            if (energy > ENERGY_THRESHOLD / 32768.0) {
                // A speaker change is judged only at a quiet-to-speech transition. A change of more
                // than 50% from the last speech frame, say 0.01 to 0.02, toggles between 0 and 1.
                if (!isSpeaking) {
                    isSpeaking = true
                    segmentStart = timeMs

                    // エネルギー変化量で話者切り替えを簡易推定
                    if (prevEnergy > 0.0001 && abs(energy - prevEnergy) / prevEnergy > 0.5) {
                        currentSpeaker = if (currentSpeaker == 0) 1 else 0
                    }
                }
            } else {
                if (isSpeaking) {
                    isSpeaking = false
                    // The segment ends at the start of the first quiet frame.
                    segments.add(SpeakerSegment(
                        speakerId = currentSpeaker,
                        startMs = segmentStart,
                        endMs = timeMs
                    ))
                }
            }
            // Only speech frames are kept, so an onset is compared with the previous utterance and
            // not with the quiet frame before it.
            if (isSpeaking) prevEnergy = energy
            i += frameSamples
        }

        // 末尾の発話区間を確定
        if (isSpeaking) {
            // Speech that runs to the end closes at the total length, e.g. 16000 samples gives
            // 1000 ms.
            segments.add(SpeakerSegment(
                speakerId = currentSpeaker,
                startMs = segmentStart,
                endMs = pcmData.size.toLong() * 1000 / SAMPLE_RATE
            ))
        }

        // 500ms 未満の間隔で隣接する同一話者のセグメントをマージ
        mergeAdjacentSegments(segments)
    }

    /**
     * 同じ話者の隣接セグメントを結合する。
     *
     * @param segments 元のセグメントリスト
     * @return 結合後のセグメントリスト
     */
    private fun mergeAdjacentSegments(segments: List<SpeakerSegment>): List<SpeakerSegment> {
        if (segments.isEmpty()) return emptyList()
        val result = mutableListOf<SpeakerSegment>()
        var current = segments.first()

        for (next in segments.drop(1)) {
            // Only consecutive entries merge, so a segment of the other speaker in between keeps
            // them apart. The merged segment keeps the first one's confidence.
            if (next.speakerId == current.speakerId && next.startMs - current.endMs < 500) {
                current = current.copy(endMs = next.endMs)
            } else {
                result.add(current)
                current = next
            }
        }
        result.add(current)
        Log.i(TAG, "話者分離完了: ${result.size}セグメント")
        return result
    }
}
