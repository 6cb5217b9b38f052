/*
 * Drives the calendar screen inside MainActivity through ScreenTestBase. Each test inserts
 * recordings at chosen local times, launches, and waits for day counts, the selected day's list or
 * the month headers. The default zone is Asia/Tokyo during each test and is restored afterwards,
 * so the day keys must follow local midnight. The tall screen qualifier keeps the whole month grid
 * on screen.
 */
package jp.pelrelin.pro.ui.calendar

import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import java.util.TimeZone
import jp.pelrelin.pro.ui.ScreenTestBase
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class CalendarScreenTest : ScreenTestBase() {
    /**
     * Captured at construction, before the Before hook changes the zone.
     */
    private val savedZone = TimeZone.getDefault()
    private val now = Calendar.getInstance()
    private val year = now.get(Calendar.YEAR)
    private val month = now.get(Calendar.MONTH)

    // Local midnight is then 15:00 UTC of the day before, so a key built in UTC would miss.
    @Before fun tokyo() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
    @After fun restoreZone() = TimeZone.setDefault(savedZone)

    /**
     * Adds an hour offset to the day's local midnight as returned by getDateMs.
     */
    private fun at(day: Int, hour: Int) = getDateMs(year, month, day) + hour * 3_600_000L
    /**
     * Header text for the month monthsAhead from the current one. Calendar.add rolls the year, so
     * thirteen months ahead of March is April of the following year.
     */
    private fun header(monthsAhead: Int) = Calendar.getInstance().apply { set(year, month, 1); add(Calendar.MONTH, monthsAhead) }
        .let { "${it.get(Calendar.YEAR)}年${it.get(Calendar.MONTH) + 1}月" }
    /**
     * A day cell is found as one node whose text contains both the day number and its count.
     */
    private fun dayShows(day: Int, count: String) = waitFor {
        compose.onAllNodes(hasText("$day") and hasText(count)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tabShowsEachDaysCountAndListsATappedDaysRecordings() {
        rec("青木", at(3, 9))
        rec("伊藤", at(3, 15))
        rec("上田", at(20, 10))
        launch {
            click("カレンダー")
            waitShown(header(0))
            dayShows(3, "2件")
            dayShows(20, "1件")
            click("3")
            waitShown("青木", "伊藤")
            // Only day 3's recordings are listed, not day 20's.
            check(!shown("上田"))
        }
    }

    @Test
    fun routeOpensATappedRecordingsDetailAndBackReturnsToTheSameDay() {
        rec("青木", at(5, 9))
        launch {
            // Reached from settings, the calendar shows a back button. Going back from the detail
            // must return to the calendar with day 5 still selected.
            openFromSettings("カレンダー")
            waitDesc("戻る")
            click("5")
            waitShown("青木")
            click("青木")
            waitShown("録音詳細")
            clickDesc("戻る")
            waitShown("カレンダー", header(0), "青木")
            clickDesc("戻る")
            waitShown("設定")
        }
    }

    @Test
    fun monthsRunFromLocalMidnightOfDayOneAndPagingRollsTheYear() {
        val first = getDateMs(year, month, 1)
        val next = Calendar.getInstance().apply { timeInMillis = first; add(Calendar.MONTH, 1) }.timeInMillis
        val lastOfPrevious = Calendar.getInstance().apply { timeInMillis = first - 1 }.get(Calendar.DAY_OF_MONTH)
        // One millisecond before day 1 falls on the previous month's last day. day 1's midnight
        // and one millisecond before the next midnight both count on day 1. next opens the
        // following month.
        rec("前月末", first - 1)
        rec("月初", first)
        rec("月初の終わり", first + 86_400_000L - 1)
        rec("翌月初", next)
        launch {
            click("カレンダー")
            dayShows(1, "2件")
            // No cell in this month shows 1件, so neither boundary row spills into another day
            // here.
            check(!shown("1件"))
            clickDesc("前の月")
            waitShown(header(-1))
            dayShows(lastOfPrevious, "1件")
            clickDesc("次の月")
            clickDesc("次の月")
            waitShown(header(1))
            dayShows(1, "1件")
            // Twelve more months forward and back again pass through a December/January turn.
            repeat(12) { clickDesc("次の月") }
            waitShown(header(13))
            // Thirteen steps back undo the thirteen forward steps and reach the current month
            // again.
            repeat(13) { clickDesc("前の月") }
            waitShown(header(0))
            dayShows(1, "2件")
        }
    }
}
