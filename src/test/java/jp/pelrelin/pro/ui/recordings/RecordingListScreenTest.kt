/*
 * Compose tests for the recordings list, the screen shown at launch. Each test seeds recordings
 * through the base class's rec helper, adding transcriptions, tags or stars where needed, then
 * drives search, tag chips, the star filter, the sort menu and row buttons. assertList checks
 * which rows are present and their vertical order, polling while it advances the main looper's
 * clock so that the search debounce can pass. The last test shows that search narrows the list
 * first, and that selected tags and the star filter narrow that result further.
 */
package jp.pelrelin.pro.ui.recordings

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.Calendar
import jp.pelrelin.pro.data.db.entity.TranscriptionEntity
import jp.pelrelin.pro.ui.ScreenTestBase
import jp.pelrelin.pro.ui.detail.formatTimestamp
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class RecordingListScreenTest : ScreenTestBase() {
    private val repo get() = c.recordingRepositoryProvider.get()
    private val tags get() = c.tagRepositoryProvider.get()
    private val hour = 60 * 60 * 1000L
    private val base = Calendar.getInstance().apply { set(2024, 4, 1, 9, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /**
     * Toggles the star on a fresh, unstarred row and returns the same id, so the call can wrap
     * rec.
     */
    private fun starred(id: Long) = id.also { runBlocking { repo.toggleStar(it) } }

    /**
     * Creates one tag, attaches it to every given recording and returns the tag id.
     */
    private fun tag(name: String, vararg recordingIds: Long) = runBlocking {
        tags.insertTag(name, 0xFF2196F3).also { id -> recordingIds.forEach { tags.addTagToRecording(it, id) } }
    }

    /**
     * Targets the only text field on the screen, the search box.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Waits until exactly [names] of [all] are listed as rows (not the search field), top to bottom. */
    private fun assertList(vararg names: String, all: List<String>) = waitWithClock {
        // Passes only when every wanted name has a row, no other name from all has one, and each
        // wanted row's top is above the next one's; single() fails if a name matches more than one
        // row.
        names.all { row(it).isNotEmpty() } && (all - names.toSet()).none { row(it).isNotEmpty() } &&
            names.map { row(it).single().boundsInRoot.top }.zipWithNext().all { (a, b) -> a < b }
    }

    /**
     * Leaves out the search field, whose typed text would otherwise match the name being searched
     * for.
     */
    private fun row(text: String) = compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes()

    /** The main looper's clock only moves when told; moving it lets the 300 ms search debounce pass. */
    private fun waitWithClock(condition: () -> Boolean) = compose.waitUntil(5_000) {
        // Advances the clock 100 ms per poll, so three polls cover the 300 ms debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    @Test
    fun listShowsNameOrNumberOrUnknownWithTypeAndDurationNewestFirst() {
        rec("青木", base, "OUTGOING", 65_000, number = "0311112222")
        rec(null, base + 2 * hour, "LINE", 3_725_000, number = "09011112222")
        rec(null, base + hour, "MANUAL", 5_000)
        launch {
            // Newest first: the +2 h call without a name shows its number, the +1 h manual
            // recording with neither name nor number shows the unknown label, and the named call
            // at base comes last; that call's own number must not appear.
            assertList("09011112222", "不明", "青木", all = listOf("09011112222", "不明", "青木", "0311112222"))
            // 65000 ms shows as 1:05, 3725000 ms as 1:02:05 and 5000 ms as 0:05, each next to its
            // call type label.
            for (text in listOf("発信", "1:05", "LINE通話", "1:02:05", "手動録音", "0:05", formatTimestamp(base))) {
                compose.onNodeWithText(text).assertExists()
            }
        }
    }

    @Test
    fun searchMatchesTranscriptionTextAndContactNameOrNumber() {
        val a = rec("青木", base, number = "0311112222")
        rec(null, base + hour, number = "09011112222")
        rec("伊藤", base + 2 * hour)
        runBlocking { repo.saveTranscription(TranscriptionEntity(recordingId = a, fullText = "見積もりの件でお電話しました")) }
        val all = listOf("青木", "09011112222", "伊藤")
        launch {
            // The match comes from the transcription text only, since no name or number contains
            // it.
            compose.onNodeWithText("検索").performTextInput("見積もり")
            assertList("青木", all = all)
            // 1111 occurs in both numbers, so the numbered recording and the named one with
            // 0311112222 both match, newest first.
            search("1111")
            assertList("09011112222", "青木", all = all)
            search("伊藤")
            assertList("伊藤", all = all)
            // An empty query lists all three recordings again.
            search("")
            assertList("伊藤", "09011112222", "青木", all = all)
        }
    }

    @Test
    fun selectedTagsKeepRecordingsCarryingAnyOfThem() {
        val a = rec("青木", base + 2 * hour)
        val b = rec("伊藤", base + hour)
        rec("上田", base)
        tag("仕事", a)
        tag("家族", b)
        val all = listOf("青木", "伊藤", "上田")
        launch {
            click("仕事")
            assertList("青木", all = all)
            // A second tag widens the list, because rows carrying either selected tag are kept.
            click("家族")
            assertList("青木", "伊藤", all = all)
            click("仕事")
            // With no tag selected, no tag filter applies.
            click("家族")
            assertList("青木", "伊藤", "上田", all = all)
        }
    }

    @Test
    fun starFilterKeepsStarredRecordings() {
        starred(rec("青木", base + hour))
        rec("伊藤", base)
        launch {
            click("スター付き")
            assertList("青木", all = listOf("青木", "伊藤"))
            // Tapping the filter again turns it off.
            click("スター付き")
            assertList("青木", "伊藤", all = listOf("青木", "伊藤"))
        }
    }

    @Test
    fun eachSortOrderIsOfferedByItsDisplayNameAndApplied() {
        rec("青木", base + 3 * hour, durationMs = 30_000)
        rec(null, base + hour, durationMs = 120_000, number = "09011112222")
        rec("伊藤", base + 2 * hour, durationMs = 60_000)
        rec(null, base, "MANUAL", 10_000)
        // Durations of 120000, 60000, 30000 and 10000 ms fix the DURATION_DESC order; in NAME_ASC
        // the number 09011112222 sorts as its text, ahead of both names.
        val expected = mapOf(
            SortOrder.DATE_DESC to listOf("青木", "伊藤", "09011112222", "不明"),
            SortOrder.DATE_ASC to listOf("不明", "09011112222", "伊藤", "青木"),
            // A recording with neither name nor number sorts by "" and so comes first.
            SortOrder.NAME_ASC to listOf("不明", "09011112222", "伊藤", "青木"),
            SortOrder.DURATION_DESC to listOf("09011112222", "伊藤", "青木", "不明"),
        )
        launch {
            var current = SortOrder.DATE_DESC
            // The loop ends back on DATE_DESC, so each order is chosen once, always from a
            // different current order.
            for (order in listOf(SortOrder.DATE_ASC, SortOrder.NAME_ASC, SortOrder.DURATION_DESC, SortOrder.DATE_DESC)) {
                // The menu button's text names the order currently applied.
                click("並び替え: ${current.displayName}")
                // Every SortOrder entry is offered in the open menu.
                SortOrder.entries.forEach { compose.onNodeWithText(it.displayName).assertExists() }
                click(order.displayName)
                assertList(*expected.getValue(order).toTypedArray(), all = expected.getValue(order))
                current = order
            }
        }
    }

    @Test
    fun starButtonTogglesTheStoredStar() {
        val id = rec("青木", base)
        launch {
            assertList("青木", all = listOf("青木"))
            compose.onNodeWithContentDescription("スター").performClick()
            // The star write runs on the main looper, so the clock-moving wait is used to see it
            // stored.
            waitWithClock { runBlocking { repo.getById(id)!!.isStarred } }
            compose.onNodeWithContentDescription("スター").performClick()
            waitWithClock { runBlocking { !repo.getById(id)!!.isStarred } }
        }
    }

    @Test
    fun tappingARecordingOpensItsDetail() {
        rec("青木", base)
        launch {
            assertList("青木", all = listOf("青木"))
            click("青木")
            waitShown("録音詳細")
        }
    }

    @Test
    fun searchRunsFirstThenTagsAndStarNarrowIt() {
        val a = rec("田中一郎", base + 3 * hour)
        rec("田中花子", base + 2 * hour)
        val b = rec("山本", base + hour)
        val d = starred(rec("田中次郎", base))
        tag("仕事", a, b, d)
        val all = listOf("田中一郎", "田中花子", "田中次郎", "山本")
        launch {
            // The search alone keeps the three names that contain the search text.
            search("田中")
            assertList("田中一郎", "田中花子", "田中次郎", all = all)
            click("仕事")
            // Of those, only the tagged ones stay, and the tagged recording outside the search
            // does not come back.
            assertList("田中一郎", "田中次郎", all = all)
            click("スター付き")
            // The star filter leaves the one starred match.
            assertList("田中次郎", all = all)
            search("山本")
            // A new search for the tagged but unstarred recording still applies the tag and star
            // filters, so nothing is listed and the empty text appears.
            assertList(all = all)
            waitShown("録音がありません")
        }
    }
}
