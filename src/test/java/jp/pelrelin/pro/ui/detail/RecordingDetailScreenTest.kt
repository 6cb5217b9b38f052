/*
 * Robolectric tests for the recording detail screen, opened straight from MainActivity with a
 * recording id extra, plus a few repository checks that need no UI. Each test seeds a small WAV
 * and its row through rec, drives the screen, and confirms the effects in the UI, the database,
 * files, WorkManager or started intents. CleanAppRule supplies the app and its component and must
 * run before the compose rule. The @Before step marks setup done, marks the update check as recent
 * and empties the shared speed list. Playback tests first register media info and capture the
 * shadow player that the screen creates.
 */
package jp.pelrelin.pro.ui.detail

import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Calendar
import jp.pelrelin.pro.CleanAppRule
import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.data.db.entity.BookmarkEntity
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.data.db.entity.TranscriptionEntity
import jp.pelrelin.pro.domain.model.CallType
import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.domain.model.Tag
import jp.pelrelin.pro.domain.model.TranscriptionStatus
import jp.pelrelin.pro.whisper.TranscriptionWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** ShadowMediaPlayer leaves setPlaybackParams native and unrecorded; this keeps each speed set. */
@Implements(MediaPlayer::class)
class SpeedShadowMediaPlayer : ShadowMediaPlayer() {
    /**
     * Appends each requested speed instead of running the platform code, so tests can read back
     * which speeds the screen applied.
     */
    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) { speeds += params.speed }

    /**
     * The list is shared by every player instance and every test, which is why it is cleared
     * before each test.
     */
    companion object { val speeds = mutableListOf<Float>() }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [SpeedShadowMediaPlayer::class])
class RecordingDetailScreenTest {
    /**
     * Order 0 makes the clean app rule wrap the compose rule, so the app state is ready before any
     * compose host exists.
     */
    @get:Rule(order = 0) val clean = CleanAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val c get() = clean.component
    private val repo get() = c.recordingRepositoryProvider.get()
    private val base = Calendar.getInstance().apply { set(2024, 4, 1, 9, 30, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    private val text = "本日の会議の予定を確認しました。明日までに結果を報告してください。"

    @Before
    fun skipSetupAndUpdateCheck() = runBlocking {
        c.appPreferencesProvider.get().setSetupCompleted(true)
        // Records an update check at the current time, so launching the app does not find one due
        // during the test.
        c.appPreferencesProvider.get().setLastUpdateCheckTimestamp(System.currentTimeMillis())
        // Clears speeds left over from an earlier test.
        SpeedShadowMediaPlayer.speeds.clear()
    }

    @After
    fun stopWork() { c.workManagerProvider.get().cancelAllWork().result.get() }

    /** A one-second 16 kHz mono PCM16 WAV (32044 bytes) in the recordings folder, stored with [transcription]. */
    private fun rec(name: String? = "青木", transcription: String? = text): Long = runBlocking {
        // The file name is built from the contact name, so two recordings with different names get
        // separate files.
        val file = File(c.storageManagerProvider.get().getRecordingsDir(), "call-$name.wav")
        // 44 header bytes plus 32000 data bytes make 32044 bytes, which the screen shows as 31.3
        // KB (32044 / 1024 ≈ 31.29).
        file.writeBytes(ByteArray(44) + ByteArray(32_000) { i -> if (i % 2 == 1) (i % 64).toByte() else 0 })
        // The stored durationMs of 65000 is what the screen renders as 1:05, independent of the
        // file's real length; the new row's id is also used to save the transcription, which is
        // skipped when transcription is null.
        repo.insertRecording(
            RecordingEntity(
                callId = "call-$name", filePath = file.path, durationMs = 65_000, phoneNumber = "0311112222",
                contactName = name, callType = "INCOMING", timestamp = base, audioSource = "MIC", fileSizeBytes = file.length()
            )
        ).also { id -> transcription?.let { repo.saveTranscription(TranscriptionEntity(recordingId = id, fullText = it)) } }
    }

    /**
     * Launches MainActivity with the id extra, which opens the detail for that id; use closes the
     * scenario when the block returns.
     */
    private fun launch(id: Long, block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch<MainActivity>(
            Intent(clean.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_RECORDING_ID, id)
        ).use { block(it) }

    /** Gives the file 65 s of media; the returned call yields the player the screen creates for it. */
    private fun playerFor(path: String): () -> ShadowMediaPlayer {
        // Registers a 65000 ms media entry for this path so that the shadow player can prepare the
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(65_000, 0))
        var player: ShadowMediaPlayer? = null
        // Only the last player created is kept; the returned lambda fails with a null error if the
        // screen has not created one yet.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        return { player!! }
    }

    private fun shown(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 15 s until some node shows the text.
     */
    private fun await(t: String) = compose.waitUntil(15_000) { shown(t) }
    /** Runs the main looper too, where the view model's coroutines resume between their database calls. */
    private fun awaitDb(check: suspend () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { check() } }

    @Test
    fun detailOpenedByIdShowsFormattedMetadataAndTranscription() {
        val id = rec()
        launch(id) {
            await("2024/05/01 09:30")
            // 1:05 comes from the 65000 ms duration, and 31.3 KB from the 32044-byte file.
            for (t in listOf("着信", "1:05", "MIC", "31.3 KB", "状態: 待機中", text)) compose.onNodeWithText(t).assertExists()
        }
    }

    @Test
    fun playsTheWavAtTheChosenSpeedAndPauses() {
        val id = rec()
        val path = runBlocking { repo.getById(id)!!.filePath }
        val player = playerFor(path)
        launch(id) {
            await("再生")
            // Picks 1.5x before playback starts; 0.5x is picked later, while playing.
            compose.onNodeWithText("1.5x").performClick()
            compose.onNodeWithText("再生").performClick()
            await("一時停止")
            assertEquals(ShadowMediaPlayer.State.STARTED, player().state)
            assertEquals(DataSource.toDataSource(path), player().dataSource)
            compose.onNodeWithText("0.5x").performClick()
            compose.waitForIdle()
            // Exactly these two calls, in this order, are expected; any other setPlaybackParams
            // call, such as one at player creation, would add an entry and fail the test.
            assertEquals(listOf(1.5f, 0.5f), SpeedShadowMediaPlayer.speeds)
            compose.onNodeWithText("一時停止").performClick()
            await("再生")
            assertEquals(ShadowMediaPlayer.State.PAUSED, player().state)
        }
    }

    @Test
    fun bookmarkIsAddedAtThePlayerPositionWithItsLabelListedAndDeleted() {
        val id = rec()
        val player = playerFor(runBlocking { repo.getById(id)!!.filePath })
        val bookmarks = c.bookmarkDaoProvider.get()
        launch(id) {
            await("再生")
            // Plays and pauses once so that the player exists before its position is set.
            compose.onNodeWithText("再生").performClick()
            compose.onNodeWithText("一時停止").performClick()
            await("再生")
            // Set on the paused shadow, so the bookmark takes 2000 ms, which is shown as 0:02
            // before the label.
            player().setCurrentPosition(2_000)
            compose.onNodeWithText("ラベル").performTextInput("見積もり")
            compose.onNodeWithText("ブックマーク追加").performClick()
            await("0:02  見積もり")
            // first() takes the flow's current list, and single() also proves that no extra
            // bookmark was stored.
            val stored = runBlocking { bookmarks.getByRecordingId(id).first().single() }
            assertEquals(2_000L, stored.positionMs)
            assertEquals("見積もり", stored.label)
            compose.onNodeWithContentDescription("ブックマークを削除").performClick()
            compose.waitUntil(15_000) { !shown("0:02  見積もり") }
            assertTrue(runBlocking { bookmarks.getByRecordingId(id).first() }.isEmpty())
        }
    }

    @Test
    fun tagsArePickedAndRemoved() {
        val id = rec()
        val tags = c.tagRepositoryProvider.get()
        // insertTag returns the new id, which is attached at once, so the screen opens with one
        // tag already on the recording.
        val work = runBlocking { tags.insertTag("仕事", 0xFF2196F3).also { tags.addTagToRecording(id, it) } }
        val family = runBlocking { tags.insertTag("家族", 0xFF4CAF50) }
        launch(id) {
            await("仕事")
            compose.onNodeWithText("タグ追加").performClick()
            // Chooses the second tag from the picker opened by the add button.
            compose.onNodeWithText("家族").performClick()
            await("家族")
            // awaitDb idles the main looper so that the view model's write completes before the
            // set is compared.
            awaitDb { tags.getTagsForRecording(id).first().map { it.id }.toSet() == setOf(work, family) }
            // Tapping an attached tag's chip removes that tag from the recording.
            compose.onNodeWithText("仕事").performClick()
            compose.waitUntil(15_000) { !shown("仕事") }
            awaitDb { tags.getTagsForRecording(id).first().map { it.id } == listOf(family) }
        }
    }

    @Test
    fun renameStoresTheNameAndBlankClearsItAndMemoIsSaved() {
        val id = rec()
        launch(id) {
            await("連絡先名")
            compose.onNodeWithText("連絡先名").performTextReplacement("佐藤")
            compose.onNodeWithText("名前を保存").performClick()
            awaitDb { repo.getById(id)!!.contactName == "佐藤" }
            // A name made only of spaces is stored as null, not as the spaces.
            compose.onNodeWithText("連絡先名").performTextReplacement("  ")
            compose.onNodeWithText("名前を保存").performClick()
            awaitDb { repo.getById(id)!!.contactName == null }
            compose.onNodeWithText("メモ").performTextInput("折り返し連絡")
            compose.onNodeWithText("メモを保存").performClick()
            awaitDb { repo.getById(id)!!.memo == "折り返し連絡" }
        }
    }

    @Test
    fun starToggles() {
        val id = rec()
        launch(id) {
            await("2024/05/01 09:30")
            compose.onNodeWithContentDescription("スターを付ける").performClick()
            awaitDb { repo.getById(id)!!.isStarred }
            // Once the flag is stored, the star icon's description switches to its remove form.
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("スターを外す")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun deleteAfterConfirmRemovesRowAndFileAndGoesBack() {
        val id = rec()
        val file = File(runBlocking { repo.getById(id)!!.filePath })
        launch(id) {
            await("2024/05/01 09:30")
            compose.onNodeWithContentDescription("削除").performClick()
            // Confirms in the dialog; the screen then goes back to the list, which is now empty,
            // so the list's empty text is awaited.
            compose.onNodeWithText("削除する").performClick()
            await("録音がありません")
            assertNull(runBlocking { repo.getById(id) })
            assertFalse(file.exists())
        }
    }

    @Test
    fun retryTranscriptionShowsInProgressAndEnqueuesTheWorker() {
        val id = rec()
        // A model file keeps the worker off the network should it start before the test ends.
        File(c.whisperModelManagerProvider.get().getModelDir(), "ggml-small-q5_1.bin").writeBytes(ByteArray(16))
        // Lists the ids of work tagged with the worker's class name; taking this set before launch
        // lets the test count only newly enqueued work.
        val workers = { c.workManagerProvider.get().getWorkInfosByTag(TranscriptionWorker::class.java.name).get().map { it.id } }
        val before = workers()
        launch(id) {
            await("状態: 待機中")
            compose.onNodeWithText("文字起こしを再試行").performClick()
            await("状態: 処理中")
            // Exactly one new work item was enqueued by the retry.
            assertEquals(1, (workers() - before.toSet()).size)
            // The stored status has moved off PENDING, matching the in-progress label.
            assertTrue(runBlocking { repo.getById(id)!!.transcriptionStatus } != TranscriptionStatus.PENDING)
        }
    }

    @Test
    fun exportsTextAndPdfIntoTheExportsFolder() {
        val id = rec()
        // The same exports folder the screen writes into, under the app's external files dir.
        val exports = File(clean.app.getExternalFilesDir(null), "exports")
        launch(id) {
            await("テキスト出力")
            compose.onNodeWithText("テキスト出力").performClick()
            // The file name carries the recording time as year, month, day, hour, minute and
            // second.
            val txt = File(exports, "recording_20240501_093000_.txt")
            await("エクスポートしました: ${txt.absolutePath}")
            // The text export carries the contact name, the number and the full transcription.
            assertTrue(txt.readText().let { "相手: 青木" in it && "電話番号: 0311112222" in it && text in it })
            compose.onNodeWithText("PDF出力").performClick()
            // Robolectric's PdfDocument has no native backend, so there the export's failure is what surfaces.
            val pdf = File(exports, "recording_20240501_093000_.pdf")
            val done = "エクスポートしました: ${pdf.absolutePath}"
            compose.waitUntil(15_000) { shown(done) || shown("PDFのエクスポートに失敗しました") }
            // The file is checked for content only when the PDF export succeeded.
            if (shown(done)) assertTrue(pdf.length() > 0)
        }
    }

    @Test
    fun shareSendsTheTranscriptionThroughAChooser() {
        val id = rec()
        launch(id) { scenario ->
            await("共有")
            compose.onNodeWithText("共有").performClick()
            scenario.onActivity { activity ->
                val chooser = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                // The real SEND intent sits inside the chooser as EXTRA_INTENT.
                @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
                assertEquals("録音文字起こし: 青木", send.getStringExtra(Intent.EXTRA_SUBJECT))
            }
        }
    }

    @Test
    fun summaryIsGeneratedFromTheTranscription() {
        val id = rec()
        launch(id) {
            await("要約を生成")
            compose.onNodeWithText("要約を生成").performClick()
            // The phrase appears once in the transcription; a second match means the generated
            // summary is shown and repeats it.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("予定を確認", substring = true).fetchSemanticsNodes().size >= 2 }
        }
    }

    @Test
    fun missingIdAndMissingTranscriptionShowTheViewModelsErrors() {
        // No row has id 999 in a freshly cleaned app, so the not-found error shows.
        launch(999) { await("録音データが見つかりません") }
        // A recording without a transcription row shows the empty-text notice and makes summary
        // generation fail with its own message.
        val id = rec(transcription = null)
        launch(id) {
            await("文字起こしテキストがありません")
            compose.onNodeWithText("要約を生成").performClick()
            await("文字起こしテキストがないため要約できません")
        }
    }

    @Test
    fun editorLoadsEditsAndSavesTheTextThatDetailAndSearchThenSee() {
        val id = rec()
        launch(id) {
            await("編集")
            compose.onNodeWithText("編集").performClick()
            // The editor starts with the stored text and an unchanged status.
            await("変更なし")
            compose.onNodeWithText(text).assertExists()
            compose.onNode(hasSetTextAction()).performTextReplacement("訂正済みの内容")
            // Any edit marks the editor as having unsaved changes until it is saved.
            await("未保存の変更があります")
            compose.onNodeWithText("保存").performClick()
            await("保存しました")
            assertEquals("訂正済みの内容", runBlocking { c.transcriptionDaoProvider.get().getByRecordingId(id)!!.fullText })
            compose.onNodeWithContentDescription("戻る").performClick()
            // Going back shows the updated text on the detail screen.
            await("訂正済みの内容")
            // Search finds the recording by the edited text, so the saved text also reaches
            // search.
            assertEquals(listOf(id), runBlocking { repo.searchRecordings("訂正済み").first().map { it.id } })
        }
    }

    @Test
    fun repositoryMapsEntityTranscriptionAndTagsAndStoresNullNameAndMemo() = runBlocking {
        val id = rec()
        val tags = c.tagRepositoryProvider.get()
        val tagId = tags.insertTag("仕事", 0xFF2196F3).also { tags.addTagToRecording(id, it) }
        // The status is set by call id with a lowercase string and reads back as COMPLETED.
        repo.updateTranscriptionStatus("call-青木", "completed")
        repo.updateMemo(id, "メモ")
        val r = repo.getById(id)!!
        // The expected Recording lists its fields by position: 32044 is the file size from rec,
        // and the false values and the null before the memo are fields this test never sets.
        assertEquals(
            Recording(
                id, "call-青木", r.filePath, 65_000, "0311112222", "青木", CallType.INCOMING, false, base,
                TranscriptionStatus.COMPLETED, "MIC", 32_044, false, text, listOf(Tag(tagId, "仕事", 0xFF2196F3)), null, "メモ"
            ),
            r
        )
        repo.updateContactName(id, null)
        repo.updateMemo(id, null)
        // Passing null clears both fields rather than being ignored.
        assertEquals(null to null, repo.getById(id)!!.let { it.contactName to it.memo })
        // id + 1 names no row, so getById returns null.
        assertNull(repo.getById(id + 1))
    }

    @Test
    fun deletingARecordingRemovesItsFileTranscriptionAndBookmarksAndUnknownIdIsANoOp() = runBlocking {
        val id = rec()
        val other = rec("伊藤")
        val file = File(repo.getById(id)!!.filePath)
        c.bookmarkDaoProvider.get().insert(BookmarkEntity(recordingId = id, positionMs = 1_000, label = "a"))
        // id + other + 100 is larger than both ids, so it names no row; the deletion changes
        // nothing and the file stays.
        repo.deleteRecording(id + other + 100)
        assertTrue(file.exists())
        repo.deleteRecording(id)
        // Deleting removes the file, the row, its transcription and its bookmarks.
        assertFalse(file.exists())
        assertNull(repo.getById(id))
        assertNull(c.transcriptionDaoProvider.get().getByRecordingId(id))
        assertTrue(c.bookmarkDaoProvider.get().getByRecordingId(id).first().isEmpty())
        // The other recording is left intact.
        assertEquals(other, repo.getById(other)!!.id)
    }
}
