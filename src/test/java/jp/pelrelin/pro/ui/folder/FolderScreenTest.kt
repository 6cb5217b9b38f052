/*
 * Tests the folders screen two ways. From the tab, a seeded folder shows its recording count, a
 * new folder is created from the dialog and the old one is deleted. From settings, the same screen
 * offers a back arrow that returns to the settings screen.
 */
package jp.pelrelin.pro.ui.folder

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelrelin.pro.data.db.entity.FolderEntity
import jp.pelrelin.pro.ui.ScreenTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FolderScreenTest : ScreenTestBase() {
    private val folders get() = c.folderDaoProvider.get()

    /**
     * Waits until one node carries both the name and the count text, which is how a folder row is
     * matched.
     */
    private fun folderShows(name: String, count: String) = waitFor {
        compose.onAllNodes(hasText(name) and hasText(count)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tabListsFoldersWithTheirRecordingCountsCreatesAndDeletes() {
        val work = runBlocking { folders.insert(FolderEntity(name = "仕事")) }
        runBlocking {
            // rec returns each new id, which is then moved into the seeded folder, giving that
            // folder a count of two.
            listOf(rec("青木", 1_000), rec("伊藤", 2_000)).forEach { c.recordingDaoProvider.get().updateFolder(it, work) }
        }
        launch {
            click("フォルダ")
            folderShows("仕事", "2件")
            clickDesc("フォルダ作成")
            compose.onNode(hasSetTextAction()).performTextInput("家族")
            click("作成")
            // A newly created folder starts with no recordings.
            folderShows("家族", "0件")
            clickDesc("仕事を削除")
            waitGone("仕事")
            // Only the created folder remains in the DAO after the delete.
            assertEquals(listOf("家族"), runBlocking { folders.getAll().first().map { it.name } })
        }
    }

    @Test
    fun settingsRouteHasABackArrow() = launch {
        openFromSettings("フォルダ管理")
        waitShown("フォルダがありません")
        clickDesc("戻る")
        waitShown("設定")
    }
}
