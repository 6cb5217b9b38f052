/*
 * Tests the dictionary screen reached from settings. Seeded entries are listed with their
 * readings, and a word and reading typed into the two labelled fields are added. The rows stay
 * sorted by word, and a delete button removes one entry from both the screen and the DAO.
 */
package jp.pelrelin.pro.ui.dictionary

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelrelin.pro.data.db.entity.DictionaryEntity
import jp.pelrelin.pro.ui.ScreenTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class DictionaryScreenTest : ScreenTestBase() {
    private val dao get() = c.dictionaryDaoProvider.get()

    @Test
    fun listsEntriesByWordAddsWordWithReadingAndDeletes() {
        runBlocking {
            dao.insert(DictionaryEntity(word = "議事録", reading = "ぎじろく"))
            // The empty reading stays an empty string, not null, as the final assertion shows.
            dao.insert(DictionaryEntity(word = "ABC", reading = ""))
        }
        launch {
            openFromSettings("辞書")
            waitShown("議事録", "ぎじろく", "ABC")
            // Fields are matched by their label text together with the set-text action, so the
            // input is targeted rather than a row with the same text.
            compose.onNode(hasSetTextAction() and hasText("単語")).performTextInput("稟議")
            compose.onNode(hasSetTextAction() and hasText("読み")).performTextInput("りんぎ")
            click("追加")
            waitShown("稟議", "りんぎ")
            // ABC sorts ahead of both kanji words, and 稟議 ahead of 議事録, by character code.
            val tops = listOf("ABC", "稟議", "議事録").map { nodes(it).single().boundsInRoot.top }
            check(tops == tops.sorted()) { "not sorted by word: $tops" }
            clickDesc("議事録を削除")
            waitGone("議事録")
            // getAll returns the entries in the same word order.
            assertEquals(listOf("ABC" to "", "稟議" to "りんぎ"), runBlocking { dao.getAll().first().map { it.word to it.reading } })
        }
    }
}
