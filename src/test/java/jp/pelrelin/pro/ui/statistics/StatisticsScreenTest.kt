/*
 * Checks the statistics screen against seeded recordings, and checks how StatisticsUiState formats
 * its duration and size totals.
 */
package jp.pelrelin.pro.ui.statistics

import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelrelin.pro.ui.ScreenTestBase
import jp.pelrelin.pro.ui.statistics.StatisticsViewModel.StatisticsUiState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Fixes the screen at 400 by 1000 dp.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class StatisticsScreenTest : ScreenTestBase() {
    private val mb = 1024L * 1024

    @Test
    fun showsTotalsCountsPerCallTypeAndTheTopFiveContacts() {
        // 青木 3, 伊藤 2, then four contacts once each: the oldest of those (村田) is sixth.
        // 3 × 30 min plus seven recordings of one minute.
        repeat(3) { rec("青木", 10_000L + it, "INCOMING", durationMs = 30 * 60_000, size = 512 * mb, status = "COMPLETED") }
        repeat(2) { rec("伊藤", 20_000L + it, "OUTGOING") }
        rec("村田", 1_000, "INCOMING")
        rec("上田", 30_000, "LINE")
        rec("江藤", 31_000, "MANUAL")
        rec("大野", 32_000, "UNKNOWN")
        rec(null, 33_000, "OUTGOING", number = "0311112222")
        launch {
            clickDesc("統計")
            // The totals trace as follows. Recordings: 3 + 2 + 5 single ones = 10. Duration: 3 ×
            // 30 min + 7 × 1 min = 97 min, shown as 1時間37分. Size: 3 × 512 MB = 1536 MB, shown as
            // 1.5GB.
            waitRow("総録音数", "10件")
            waitRow("総録音時間", "1時間37分")
            waitRow("総ファイルサイズ", "1.5GB")
            // Matches the three recordings passed status COMPLETED.
            waitRow("文字起こし済み", "3件")
            // 着信 4 is 青木's three plus 村田's one. 発信 3 is 伊藤's two plus the number-only call.
            for ((label, count) in listOf("着信" to "4件", "発信" to "3件", "LINE通話" to "1件", "手動録音" to "1件", "不明" to "1件")) {
                waitRow(label, count)
            }
            for ((name, count) in listOf("青木" to "3件", "伊藤" to "2件", "上田" to "1件", "江藤" to "1件", "大野" to "1件")) {
                waitRow(name, count)
            }
            check(!shown("村田"))
        }
    }

    @Test
    fun durationShowsHoursAndWrappedMinutesAndSizeSwitchesToGbAbove1024Mb() {
        // Minutes are truncated, so 59,999 ms is 0分. Hours are not capped, so 25 hours stays 25時間.
        val duration = listOf(0L to "0分", 59_999L to "0分", 3_599_999L to "59分", 5_400_000L to "1時間30分", 90_000_000L to "25時間0分")
        duration.forEach { (ms, text) -> assertEquals(text, StatisticsUiState(totalDurationMs = ms).totalDurationFormatted) }
        // Exactly 1024 MB stays in MB. One byte more switches to GB, shown as 1.0GB.
        val size = listOf(0L to "0.0MB", 1024 * mb to "1024.0MB", 1536 * mb to "1.5GB", 1024 * mb + 1 to "1.0GB")
        size.forEach { (bytes, text) -> assertEquals(text, StatisticsUiState(totalSizeBytes = bytes).totalSizeFormatted) }
    }
}
