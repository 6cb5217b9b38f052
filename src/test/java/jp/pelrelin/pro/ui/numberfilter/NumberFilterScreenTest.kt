/*
 * Tests number filters two ways. Through the settings screen, numbers typed with spaces, hyphens
 * and brackets are stored stripped, added to the exclude list by default or to the include list
 * once that type is chosen, and removed by their delete buttons. Directly through
 * NumberFilterManager, shouldRecord maps each incoming number to SKIP, FORCE or RECORD after the
 * same stripping.
 */
package jp.pelrelin.pro.ui.numberfilter

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelrelin.pro.domain.model.NumberFilter
import jp.pelrelin.pro.domain.model.NumberFilter.FilterType
import jp.pelrelin.pro.service.NumberFilterManager.RecordingDecision.FORCE
import jp.pelrelin.pro.service.NumberFilterManager.RecordingDecision.RECORD
import jp.pelrelin.pro.service.NumberFilterManager.RecordingDecision.SKIP
import jp.pelrelin.pro.ui.ScreenTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class NumberFilterScreenTest : ScreenTestBase() {
    private val manager get() = c.numberFilterManagerProvider.get()
    /**
     * Exclude entries come first, and ids are zeroed so that comparisons ignore the generated
     * keys.
     */
    private fun lists() = runBlocking { manager.getExcludeList().first() + manager.getIncludeList().first() }
        .map { it.copy(id = 0) }

    private fun field(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun addsNormalisedNumbersToTheirListWithOptionalNameAndRemoves() = launch {
        openFromSettings("番号フィルター")
        waitShown("除外")
        // Typed with a hyphen, a space and brackets, the number is stored and shown as 0312345678.
        field("電話番号", "03-1234 (5678)")
        field("名前（任意）", "取引先")
        click("追加")
        waitShown("0312345678", "取引先")
        field("電話番号", "090 1111-2222")
        // Switches the type to the include list before adding the second number.
        click("録音対象")
        click("追加")
        waitShown("09011112222")
        val exclude = nodes("0312345678").single().boundsInRoot.top
        val includeHeader = nodes("録音対象リスト（必ず録音する）").single().boundsInRoot.top
        // The exclude entry is placed above the include list's header, and the include entry below
        // it.
        check(exclude < includeHeader && includeHeader < nodes("09011112222").single().boundsInRoot.top)
        assertEquals(
            listOf(NumberFilter(0, "0312345678", "取引先", FilterType.EXCLUDE), NumberFilter(0, "09011112222", null, FilterType.INCLUDE)),
            lists()
        )
        clickDesc("0312345678を削除")
        waitGone("0312345678")
        assertEquals(listOf(NumberFilter(0, "09011112222", null, FilterType.INCLUDE)), lists())
    }

    @Test
    fun lookupsNormaliseSpacesHyphensAndBracketsOnly() = runBlocking {
        manager.addFilter("03-1234-5678", null, FilterType.EXCLUDE)
        manager.addFilter("(090) 1111 2222", null, FilterType.INCLUDE)
        // Traced through: the stripped forms of the first four match the stored entries, giving
        // SKIP for the excluded number and FORCE for the included one. +81312345678 keeps its plus
        // sign and country code, so it matches neither entry. 0399990000 is not listed, and empty
        // and null both fall through to RECORD.
        val decisions = listOf("0312345678", "(03) 1234 5678", "09011112222", "090-1111-2222", "+81312345678", "0399990000", "", null)
            .map { manager.shouldRecord(it) }
        assertEquals(listOf(SKIP, SKIP, FORCE, FORCE, RECORD, RECORD, RECORD, RECORD), decisions)
    }
}
