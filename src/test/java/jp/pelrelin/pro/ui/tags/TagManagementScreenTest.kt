/*
 * Creates and deletes tags on the tag management screen and checks what the tag repository stores.
 * It then opens a recording's detail to see the tags offered there.
 */
package jp.pelrelin.pro.ui.tags

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelrelin.pro.ui.ScreenTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class TagManagementScreenTest : ScreenTestBase() {
    private fun stored() = runBlocking { c.tagRepositoryProvider.get().getAllTags().first().map { it.name to it.color }.toSet() }

    private fun create(name: String) {
        // Types into the screen's single text-entry node, then presses タグ作成.
        compose.onNode(hasSetTextAction()).performTextInput(name)
        click("タグ作成")
    }

    @Test
    fun createsTrimmedWithItsColourIgnoresBlankDeletesAndTheTagsReachListAndDetail() {
        rec("青木", 1_000)
        launch {
            clickDesc("タグ管理")
            // Surrounding spaces are trimmed, so 仕事 is stored. 仕事 takes the colour selected before
            // 緑 is picked, and 家族 takes 緑's colour.
            create("  仕事 ")
            click("緑")
            // A blank name creates nothing.
            create("   ")
            create("家族")
            waitShown("仕事", "家族")
            // The blank create ran before 家族's, so it would be stored by now.
            assertEquals(setOf("仕事" to 0xFFE53935, "家族" to 0xFF43A047), stored())
            clickDesc("仕事を削除")
            waitGone("仕事")
            assertEquals(setOf("家族" to 0xFF43A047), stored())

            clickDesc("戻る")
            waitShown("青木", "家族")
            click("青木")
            waitShown("録音詳細")
            click("タグ追加")
            // The remaining tag is offered in the detail screen's tag picker.
            waitShown("タグを選択", "家族")
        }
    }
}
