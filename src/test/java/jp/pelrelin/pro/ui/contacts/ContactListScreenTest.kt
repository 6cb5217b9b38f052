/*
 * Robolectric Compose tests for the contacts tab, which seed recordings through the base class's
 * rec helper, launch the app and tap into the tab. The first test checks grouping and group order
 * by reading each group row's on-screen top. The second checks that a group expands and collapses,
 * and that a recording row opens the detail screen.
 */
package jp.pelrelin.pro.ui.contacts

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import jp.pelrelin.pro.ui.ScreenTestBase
import jp.pelrelin.pro.ui.detail.formatTimestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class ContactListScreenTest : ScreenTestBase() {
    private val hour = 60 * 60 * 1000L
    /**
     * A fixed local start time with milliseconds cleared, so that formatTimestamp gives the same
     * text the screen shows; Calendar months count from zero.
     */
    private val base = Calendar.getInstance().apply { set(2024, 4, 1, 9, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /**
     * Finds the one clickable row that carries both the label and the count text; single() fails
     * the test if no row or several rows match.
     */
    private fun groupTop(label: String, count: String) =
        compose.onAllNodes(hasClickAction() and hasText(label) and hasText(count)).fetchSemanticsNodes().single().boundsInRoot.top

    @Test
    fun groupsByNameElseNumberElseUnknownNewestGroupFirstWithCounts() {
        // The newest recording in each group decides the order: the named pair's newest is at +5
        // h, the two unknowns' newest at +4 h, and the lone number at +3 h, which gives the
        // expected top-to-bottom order.
        rec("佐藤", base + hour, number = "09000000001")
        rec("佐藤", base + 5 * hour, number = "09000000002")
        rec(null, base + 3 * hour, number = "08000000003")
        rec(null, base + 2 * hour)
        rec(null, base + 4 * hour)
        launch {
            click("連絡先")
            compose.waitUntil(5_000) { shown("佐藤") && shown("不明") && shown("08000000003") }
            // One group per name whatever its numbers, showing the newest recording's number.
            val tops = listOf(groupTop("佐藤", "2件"), groupTop("不明", "2件"), groupTop("08000000003", "1件"))
            // The list equals its sorted copy only if each listed group sits higher than the next
            // one.
            assertEquals(tops.sorted(), tops)
            waitShown("09000000002")
        }
    }

    @Test
    fun tappingAGroupExpandsAndCollapsesItAndARecordingOpensItsDetail() {
        rec("佐藤", base + hour)
        rec("佐藤", base + 2 * hour)
        rec("鈴木", base)
        val first = formatTimestamp(base + hour)
        val second = formatTimestamp(base + 2 * hour)
        launch {
            click("連絡先")
            waitShown("佐藤", "鈴木")
            click("佐藤")
            waitShown(first, second)
            // Inside the expanded group, the newer recording is placed above the older one.
            assertTrue(nodes(second).single().boundsInRoot.top < nodes(first).single().boundsInRoot.top)
            // The other contact's recording stays hidden until its own group is tapped.
            assertFalse(shown(formatTimestamp(base)))
            click("佐藤")
            waitGone(first)
            click("鈴木")
            click(formatTimestamp(base))
            waitShown("録音詳細")
        }
    }
}
