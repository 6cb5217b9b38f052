/*
 * Builds an extractive summary of a transcript on the device: generateSummary splits the text into
 * sentences, scores each by length, position and keyword hits, keeps up to five of the best and
 * puts them back in transcript order. The first kept sentence becomes the short summary, the rest
 * become bulleted key points, and formatDuration supplies the duration text. No state is kept
 * between calls.
 */
package jp.pelrelin.pro.whisper

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 通話要約生成エンジン（Summary Generation）。
 *
 * 重要文抽出による抽出型テキスト要約。
 *
 * 方針：
 * - 外部APIを使わず端末内で完結
 * - 文の長さ・位置・重要キーワードで文をスコアリング
 * - 上位Nセンテンスを要約として出力
 */
@Singleton
class SummaryGenerator @Inject constructor() {

    companion object {
        private const val TAG = "SummaryGenerator"
        private const val MAX_SUMMARY_SENTENCES = 5  // 要約に含める最大文数
    }

    /**
     * 文字起こしテキストから要約を生成する。
     *
     * @param text     文字起こしテキスト
     * @param durationMs 通話時間（ミリ秒）
     * @return 要約（概要 + キーポイントリスト）
     */
    fun generateSummary(text: String, durationMs: Long): Summary {
        if (text.isBlank()) {
            return Summary("文字起こしデータなし", emptyList(), formatDuration(durationMs), 0)
        }

        // Runs of Japanese or ASCII sentence enders split the text, and fragments of three
        // characters or fewer are dropped.
        val sentences = text
            .split(Regex("[。！？\\.!?]+"))
            .map { it.trim() }
            .filter { it.length > 3 }

        if (sentences.isEmpty()) {
            return Summary(text.take(100), emptyList(), formatDuration(durationMs), text.length)
        }

        // 文スコアリング（長さ・位置・キーワード）
        val importantKeywords = listOf("確認", "お願い", "決定", "完了", "重要", "必要", "結果", "予定", "報告")

        // A sentence of length 50 matches the first range and gets 2.0; a 30-character opening
        // sentence containing one keyword scores 2.0 + 1.0 + 1.5 = 4.5.
        val scored = sentences.mapIndexed { index, sentence ->
            var score = 0.0

            // 長さスコア（適度な長さの文を優先）
            score += when (sentence.length) {
                in 10..50 -> 2.0
                in 50..100 -> 1.5
                else -> 0.5
            }

            // 位置スコア（冒頭・末尾を重視）
            if (index < 2 || index >= sentences.size - 2) score += 1.0

            // キーワードスコア
            importantKeywords.forEach { kw ->
                if (sentence.contains(kw)) score += 1.5
            }

            sentence to score
        }

        // The descending sort is stable, so tied scores keep earlier sentences first.
        val topSentences = scored
            .sortedByDescending { it.second }
            .take(MAX_SUMMARY_SENTENCES)
            .sortedBy { sentences.indexOf(it.first) }  // 元の順序に戻す
            .map { it.first }

        // This is non-empty here because sentences held at least one entry.
        val shortSummary = topSentences.first()
        val keyPoints = topSentences.drop(1).map { "・$it" }

        Log.i(TAG, "要約生成完了: ${topSentences.size}文を抽出")
        return Summary(
            shortSummary = shortSummary,
            keyPoints = keyPoints,
            duration = formatDuration(durationMs),
            wordCount = text.length
        )
    }

    private fun formatDuration(ms: Long): String {
        // For example, 125000 ms gives 2分5秒.
        val minutes = ms / 60000
        val seconds = (ms / 1000) % 60
        return "${minutes}分${seconds}秒"
    }

    data class Summary(
        val shortSummary: String,        // 最重要の1文
        val keyPoints: List<String>,     // キーポイントリスト
        val duration: String,            // 通話時間
        val wordCount: Int               // 文字数
    )
}
