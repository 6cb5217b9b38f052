/*
 * Exercises the app's services inside a Robolectric app: each test takes its objects from the
 * component of CleanAppRule, seeds rows or preferences through the helpers below, calls one
 * service, and then checks the rows, files, notifications or screens that result. The clean rule
 * runs before the empty compose rule, so the app and its component exist before any test launches
 * MainActivity. Tests that launch the activity poll with waitUntil, because their effects arrive
 * asynchronously. installMic replaces the AudioRecord input with a synthetic sine, and the After
 * hook clears it again.
 */
package jp.pelrelin.pro.service

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import jp.pelrelin.pro.CleanAppRule
import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.domain.model.CallType
import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.domain.model.TranscriptionStatus
import jp.pelrelin.pro.ui.theme.DarkModeManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowStatFs

@RunWith(AndroidJUnit4::class)
class ServiceCallsTest {
    /**
     * Order 0 puts the clean app in place before the compose rule at order 1 starts, which the
     * ActivityScenario launches rely on.
     */
    @get:Rule(order = 0) val clean = CleanAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * This is a getter, evaluated on each access, so it reads clean.component only after the rule
     * has run and not when the test class is constructed.
     */
    private val c get() = clean.component
    /**
     * Milliseconds in one day, which is 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Removes the source provider set by installMic, so an AudioRecord in a later test is not fed
     * a leftover sine.
     */
    @After fun clearSource() = ShadowAudioRecord.clearSource()

    /** A 16-bit sine at the given peak, delivered a little at a time as a microphone would. */
    private fun installMic(peak: Int) = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            /**
             * The sample counter runs across reads, so consecutive buffers continue one sine
             * without a phase jump.
             */
            var n = 0
            /**
             * A 440 Hz tone sampled at 16 kHz gives about 36.4 samples per cycle, with values in
             * -peak..peak truncated toward zero.
             */
            fun next() = (peak * Math.sin(n++ * 2 * Math.PI * 440 / 16000)).toInt()
            override fun readInByteArray(a: ByteArray, o: Int, s: Int, b: Boolean): Int {
                // Each read takes about 20 ms, which paces the recorder roughly like a live
                // microphone.
                Thread.sleep(20)
                // Writes each sample little-endian, low byte then high. Stopping before o + s - 1
                // leaves an odd trailing byte untouched, while the full s is still reported as
                // read.
                for (i in o until o + s - 1 step 2) next().let { a[i] = it.toByte(); a[i + 1] = (it shr 8).toByte() }
                return s
            }
            override fun readInShortArray(a: ShortArray, o: Int, s: Int, b: Boolean): Int {
                Thread.sleep(20)
                for (i in o until o + s) a[i] = next().toShort()
                return s
            }
        }
    }

    /**
     * Runs the app's own recorder over the 8000-peak sine for about 0.4 s and returns the file it
     * wrote. The conversion tests therefore start from a file in the recorder's real output
     * format.
     */
    private fun recordWav(): File {
        installMic(8000)
        val recorder = c.audioRecorderProvider.get()
        recorder.startRecording("call1", isLineCall = false).getOrThrow()
        Thread.sleep(400)
        // The !! fails the test at once if stopping yields no recording.
        return recorder.stopRecording()!!.file
    }

    /**
     * Inserts a row and returns its id. The row's file holds 8 zero bytes and is named after
     * callId in the recordings directory, while size is stored only as fileSizeBytes, so the
     * storage tests can claim megabytes without writing them.
     */
    private fun insert(callId: String, at: Long, number: String? = "0312345678", name: String? = null,
                       starred: Boolean = false, size: Long = 0, source: String = "MIC"): Long = runBlocking {
        val path = File(c.storageManagerProvider.get().getRecordingsDir(), "$callId.wav").apply { writeBytes(ByteArray(8)) }.path
        c.recordingRepositoryProvider.get().insertRecording(
            RecordingEntity(callId = callId, filePath = path, durationMs = 65_000, phoneNumber = number, contactName = name,
                timestamp = at, audioSource = source, fileSizeBytes = size, isStarred = starred)
        )
    }

    /**
     * Builds an unsaved Recording with a duration of 65,000 ms (shown as 1:05), a fixed timestamp
     * and a path that does not exist. Only the name and the transcription vary between callers.
     */
    private fun recording(name: String?, text: String?) = Recording(
        1, "c", "/none.wav", 65_000, "0312345678", name, CallType.INCOMING, false,
        1_700_000_000_000, TranscriptionStatus.COMPLETED, "MIC", 0, false, transcriptionText = text
    )

    // ---- ExportManager ----

    @Test
    fun shareIntentAndTextExportCarryTheRecording() = runBlocking {
        val export = c.exportManagerProvider.get()
        val chooser = export.createShareTextIntent(recording("山田 Taro", "こんにちは"))
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // EXTRA_INTENT holds the intent the chooser wraps. The typed getParcelableExtra is
        // deprecated on newer APIs, hence the suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // A duration of 65,000 ms is 65 s, which is 1 min 5 s, and it appears as 1:05 with the
        // seconds in two digits.
        assertTrue(shared, shared.startsWith("通話録音 - 山田 Taro\n") && "時間: 1:05" in shared && shared.endsWith("こんにちは\n"))
        // No name: the number heads the text; no transcription: its placeholder.
        val noName = export.createShareTextIntent(recording(null, null))
        @Suppress("DEPRECATION") val text2 = noName.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text2, text2.startsWith("通話録音 - 0312345678") && "文字起こし未完了" in text2)

        val result = export.exportToText(recording("山田 Taro", "こんにちは"))
        val file = File(result.filePath!!)
        assertTrue(result.success)
        // The name part of the file name is only Taro, so neither the Japanese characters nor the
        // space reach the file name.
        assertTrue(file.name, file.name.matches(Regex("recording_\\d{8}_\\d{6}_Taro\\.txt")))
        val content = file.readText()
        assertTrue(content, "相手: 山田 Taro" in content && "通話時間: 1:05" in content && "こんにちは" in content)
    }

    /**
     * PdfDocument is native and Robolectric has no PDF backend, so here the export fails: then it must
     * say so in its result and leave no file behind; where a backend exists, the file has content.
     */
    @Test
    fun pdfExportWritesAFileOrReportsItsFailureLeavingNone() = runBlocking {
        val export = c.exportManagerProvider.get()
        val result = export.exportToPdf(recording("Taro", "長い文字起こし。".repeat(400)))
        if (result.success) {
            assertTrue(File(result.filePath!!).length() > 0)
        } else {
            assertTrue(result.errorMessage!!.isNotEmpty())
            // The exports directory must exist and be empty. If it is missing, list() returns null
            // and the !! fails the test.
            assertTrue(File(clean.app.getExternalFilesDir(null), "exports").list()!!.isEmpty())
        }
    }

    @Test
    fun batchExportSelectsByDateRangeAndByTag() = runBlocking {
        // Creates timestamps at days 1000, 2000 and 3000 after the epoch, with names N1000, N2000
        // and N3000. ids keeps the row ids in that order.
        val ids = listOf(1_000L, 2_000L, 3_000L).map { insert("b$it", it * day, name = "N$it") }
        val export = c.exportManagerProvider.get()
        // The range from day 2000 to day 3000 selects two rows, so both ends of the range are
        // inclusive.
        val inRange = export.batchExport(startDate = 2_000 * day, endDate = 3_000 * day)
        assertEquals(2, inRange.size)
        assertTrue(inRange.all { it.success && File(it.filePath!!).exists() })
        assertEquals(3, export.batchExport().size)

        val tags = c.tagRepositoryProvider.get()
        val tag = tags.insertTag("仕事", 0xFF00FF00)
        tags.addTagToRecording(ids[0], tag)
        val tagged = export.batchExport(tagId = tag)
        assertEquals(1, tagged.size)
        // Only row b1000 carries the tag, and its export file name ends with its contact name.
        assertTrue(tagged[0].filePath!!.endsWith("_N1000.txt"))
    }

    @Test
    fun convertToM4aEncodesARecordedWavBesideIt() = runBlocking {
        val wav = recordWav()
        val before = wav.readBytes()
        val result = c.exportManagerProvider.get().convertToM4a(wav.path)
        assertTrue(result.errorMessage, result.success)
        // The m4a is written beside the WAV with the same base name, and the WAV itself must stay
        // byte-for-byte unchanged.
        assertEquals(wav.path.removeSuffix(".wav") + ".m4a", result.filePath)
        assertTrue(File(result.filePath!!).length() > 0)
        assertTrue(before.contentEquals(wav.readBytes()))

        val missing = c.exportManagerProvider.get().convertToM4a(File(wav.parent, "none.wav").path)
        // The whole ExportResult is compared by data-class equality, so success, a null path and
        // the message must all match.
        assertEquals(ExportManager.ExportResult(false, null, "入力ファイルが存在しません"), missing)
    }

    // ---- AudioCompressor ----

    @Test
    fun compressToOpusWritesAnOggBesideTheRecording() = runBlocking {
        val wav = recordWav()
        val result = c.audioCompressorProvider.get().compressToOpus(wav.path)
        assertTrue(result.errorMessage, result.success)
        assertEquals(wav.path.removeSuffix(".wav") + ".ogg", result.outputPath)
        // originalSize is the input file's length and compressedSize is the length of the written
        // ogg.
        assertEquals(wav.length(), result.originalSize)
        assertEquals(File(result.outputPath!!).length(), result.compressedSize)
        assertTrue(result.compressedSize > 0)

        val missing = c.audioCompressorProvider.get().compressToOpus(File(wav.parent, "none.wav").path)
        assertFalse(missing.success)
        assertEquals("入力ファイルが存在しません", missing.errorMessage)
    }

    // ---- StorageManager ----

    @Test
    fun storageInfoSumsTheRepositorySizes() = runBlocking {
        insert("s1", 1, size = 1_000)
        insert("s2", 2, size = 2_500)
        val storage = c.storageManagerProvider.get()
        // Registers 1,000,000 total blocks, 500,000 free and 500,000 available for the recordings
        // directory. The byte figures are these block counts times ShadowStatFs.BLOCK_SIZE.
        ShadowStatFs.registerStats(storage.getRecordingsDir(), 1_000_000, 500_000, 500_000)
        val info = storage.getStorageInfo()
        // recordingsBytes is the sum of the rows' stored sizes, 1000 + 2500, and not the 8-byte
        // files on disk.
        assertEquals(3_500, info.recordingsBytes)
        assertEquals(2, info.recordingsCount)
        assertEquals(1_000_000L * ShadowStatFs.BLOCK_SIZE, info.totalBytes)
        assertEquals(500_000L * ShadowStatFs.BLOCK_SIZE, info.freeBytes)
        assertFalse(info.isLowSpace)
    }

    @Test
    fun deleteOldRecordingsRemovesOldUnstarredRowsAndFiles() = runBlocking {
        val now = System.currentTimeMillis()
        // Against a 30-day limit: the unstarred 31-day row goes, the starred 40-day row stays, and
        // the 29-day row is inside the limit and stays. The call therefore returns 1.
        insert("old", now - 31 * day)
        insert("oldStarred", now - 40 * day, starred = true)
        insert("recent", now - 29 * day)
        val oldFile = File(c.storageManagerProvider.get().getRecordingsDir(), "old.wav")
        assertEquals(1, c.storageManagerProvider.get().deleteOldRecordings(30))
        assertFalse(oldFile.exists())
        assertEquals(setOf("oldStarred", "recent"), remainingCallIds())
    }

    @Test
    fun mainActivityRunsAutoDeleteAtLaunchWhenItIsOn() {
        val prefs = c.appPreferencesProvider.get()
        // With setup marked complete, the activity opens past the wizard. A 7-day limit should
        // then remove the 8-day-old row during launch and keep today's.
        runBlocking { prefs.setSetupCompleted(true); prefs.setAutoDeleteEnabled(true); prefs.setAutoDeleteDays(7) }
        insert("week", System.currentTimeMillis() - 8 * day)
        insert("today", System.currentTimeMillis())
        ActivityScenario.launch(MainActivity::class.java).use {
            // The deletion is asynchronous, so the remaining rows are polled for up to 5 s.
            compose.waitUntil(5_000) { remainingCallIds() == setOf("today") }
        }
    }

    @Test
    fun enforceStorageLimitDeletesOldestUnstarredUntilUnderTheLimit() = runBlocking {
        val mb = 1024 * 1024L
        // Four 2 MB rows against a 2 MB limit. The two oldest unstarred rows, a and c, are
        // deleted; b is skipped because it is starred even though it is older than c; and the
        // newest row, d, is kept.
        insert("a", 1, size = 2 * mb)
        insert("b", 2, size = 2 * mb, starred = true)
        insert("c", 3, size = 2 * mb)
        insert("d", 4, size = 2 * mb)
        assertEquals(2, c.storageManagerProvider.get().enforceStorageLimit(2))
        assertEquals(setOf("b", "d"), remainingCallIds())
    }

    private fun remainingCallIds() = runBlocking {
        // The first emission of the recordings flow gives the current rows as a set of call ids.
        c.recordingRepositoryProvider.get().getAllRecordings().first().map { it.callId }.toSet()
    }

    // ---- CloudBackupManager ----

    @Test
    fun backupTracksPendingFilesAndMarkedRecordings() = runBlocking {
        val backup = c.cloudBackupManagerProvider.get()
        val kept = insert("k", 1)
        // The file for row gone is deleted, so the pending list names only k.wav while the status
        // still counts both rows.
        insert("gone", 2).also { File(c.storageManagerProvider.get().getRecordingsDir(), "gone.wav").delete() }
        assertEquals(listOf("k.wav"), backup.getPendingBackups().map { it.name })
        // Two files in total, none backed up, two pending, and no last backup time.
        assertEquals(CloudBackupManager.BackupStatus(2, 0, 2, null), backup.getBackupStatus())

        val before = System.currentTimeMillis()
        backup.markAsBackedUp(kept)
        backup.markAsBackedUp(999) // no such recording: not counted
        val status = backup.getBackupStatus()
        // After kept is marked, the gone row still counts as pending. getPendingBackups is
        // nonetheless empty, because it lists only existing files that are not yet backed up.
        assertEquals(listOf(2, 1, 1), listOf(status.totalFiles, status.backedUpFiles, status.pendingFiles))
        assertTrue(backup.getPendingBackups().isEmpty())
        // lastBackupTime is taken when markAsBackedUp runs, so it lies between before and now.
        assertTrue(status.lastBackupTime!! in before..System.currentTimeMillis())

        val picker = backup.createBackupDirectoryPickerIntent()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        // The AND mask compares only these three grant flags and ignores any other flags on the
        // picker intent.
        assertEquals(flags, picker.flags and flags)
    }

    // ---- DuplicateDetector ----

    @Test
    fun duplicatesAreSameNumberWithinFiveMinutesClosestFirst() = runBlocking {
        val t = 1_000_000_000L
        // Rows x1 at t, x3 at t+30 s and x2 at t+90 s share one number inside five minutes and
        // pair up. far, ten minutes later, does not pair; other has a different number; and the
        // two null-number rows never pair.
        insert("x1", t)
        insert("x2", t + 90_000)
        insert("x3", t + 30_000)
        insert("far", t + 10 * 60_000)
        insert("other", t, number = "09000000000")
        insert("n1", t, number = null)
        insert("n2", t, number = null)
        val pairs = c.duplicateDetectorProvider.get().detectDuplicates()
        // Similarity falls as the gap grows: 30 s gives 0.9, 60 s gives 0.8 and 90 s gives 0.7,
        // and the list is ordered by it. Each pair is a set, so the order within a pair does not
        // matter.
        assertEquals(
            listOf(setOf("x1", "x3") to 0.9f, setOf("x2", "x3") to 0.8f, setOf("x1", "x2") to 0.7f),
            pairs.map { setOf(it.recording1.callId, it.recording2.callId) to it.similarity }
        )
    }

    // ---- NotificationHelper ----

    @Test
    fun recordingCompleteNotificationOpensThatRecordingsDetail() {
        runBlocking { c.appPreferencesProvider.get().setSetupCompleted(true) }
        insert("first", 1_000, name = "佐藤一郎", source = "MIC")
        // The two rows have different sources, so the detail screen shows which recording the tap
        // opened: VOICE_CALL must appear and MIC must not.
        val id = insert("second", 2_000, name = "鈴木花子", source = "VOICE_CALL")
        c.notificationHelperProvider.get().showRecordingComplete(id, "鈴木花子", 65_000)

        val manager = shadowOf(clean.app.getSystemService(NotificationManager::class.java))
        // The notification id is 3000 plus the recording id.
        val notification = manager.getNotification((3000 + id).toInt())
        assertEquals("録音完了: 鈴木花子", notification.extras.getString("android.title"))
        assertEquals("通話時間: 1分5秒 | 文字起こし処理中...", notification.extras.getString("android.text"))
        // savedIntent is the intent held by the content PendingIntent, and the launch below uses
        // it exactly as a tap would.
        val tap = shadowOf(notification.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("VOICE_CALL").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("録音詳細").assertExists()
            compose.onNodeWithText("MIC").assertDoesNotExist()
        }
    }

    @Test
    fun transcriptionCompleteReplacesTheRecordingNotice() {
        val helper = c.notificationHelperProvider.get()
        // Both notices for recording 7 share id 3007, so the transcription notice replaces the
        // recording notice and only two notifications remain.
        helper.showRecordingComplete(7, null, 1_000)
        helper.showTranscriptionComplete(7, null, "あ".repeat(150), 125_000)
        helper.showTranscriptionComplete(8, "田中", null, 0)
        val manager = shadowOf(clean.app.getSystemService(NotificationManager::class.java))
        assertEquals(2, manager.size())
        val n7 = manager.getNotification(3007)
        assertEquals("文字起こし完了: 不明な相手", n7.extras.getString("android.title"))
        // The text keeps the first 100 of the 150 characters, and 125,000 ms appears as 2分5秒.
        assertEquals("2分5秒 | " + "あ".repeat(100), n7.extras.getString("android.text"))
        assertEquals(7L, shadowOf(n7.contentIntent).savedIntent.getLongExtra("recording_id", 0))
        // A null text shows its placeholder, and 0 ms appears as 0分0秒.
        assertEquals("0分0秒 | 文字起こし結果なし", manager.getNotification(3008).extras.getString("android.text"))
        assertEquals(NotificationHelper.CHANNEL_TRANSCRIPTION, n7.channelId)
    }

    // ---- AppLockManager ----

    @Test
    fun appLockLocksUntilThePinIsVerifiedAndAgainAfterFiveMinutes() {
        val lock = c.appLockManagerProvider.get()
        // With no PIN set the app is not locked, and no PIN verifies.
        assertFalse(lock.isLocked)
        assertFalse(lock.verifyPin("1234"))
        lock.setPin("1234")
        assertTrue(lock.isLockEnabled && lock.isLocked)
        assertFalse(lock.verifyPin("0000"))
        assertTrue(lock.isLocked)
        assertTrue(lock.verifyPin("1234"))
        assertFalse(lock.isLocked)
        // The unlock time is kept: after a restart the app stays open within five minutes, and locks after them.
        assertFalse(AppLockManager(clean.app).isLocked)
        val prefs = clean.app.getSharedPreferences("app_lock_prefs", 0)
        // Moves the unlock time back by five minutes plus one second, which is past the window.
        // commit writes it synchronously before the next manager reads it.
        prefs.edit().putLong("last_unlock_time", System.currentTimeMillis() - 5 * 60_000 - 1_000).commit()
        assertTrue(AppLockManager(clean.app).isLocked)

        lock.setBiometricEnabled(true)
        lock.disableLock()
        // disableLock clears biometric use as well, and afterwards the old PIN no longer verifies.
        assertFalse(lock.isLocked || lock.isLockEnabled || lock.isBiometricEnabled)
        assertFalse(lock.verifyPin("1234"))
    }

    // ---- DarkModeManager ----

    @Test
    fun themeModeIsPersistedForANewManager() {
        val manager = c.darkModeManagerProvider.get()
        assertEquals(DarkModeManager.ThemeMode.SYSTEM, manager.themeMode.value)
        manager.setThemeMode(DarkModeManager.ThemeMode.DARK)
        assertEquals(DarkModeManager.ThemeMode.DARK, manager.themeMode.value)
        // A second manager reads theme_prefs, so the chosen mode carries over to it.
        assertEquals(DarkModeManager.ThemeMode.DARK, DarkModeManager(clean.app).themeMode.value)
        clean.app.getSharedPreferences("theme_prefs", 0).edit().putString("theme_mode", "SEPIA").commit()
        // An unknown stored name falls back to SYSTEM.
        assertEquals(DarkModeManager.ThemeMode.SYSTEM, DarkModeManager(clean.app).themeMode.value)
    }

    // ---- ContactResolver ----

    class FakeContacts : ContentProvider() {
        companion object {
            val names = mutableMapOf<String, String>()
            val queried = mutableListOf<String>()
            var denied = false
        }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)).apply {
                if (denied) throw SecurityException("READ_CONTACTS")
                val number = uri.lastPathSegment!!.also { queried += it }
                names[number]?.let { addRow(arrayOf(it)) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun contactResolverLooksUpNormalizedNumbersAndCachesBothOutcomes() {
        // The companion state outlives each test, so it is reset first.
        FakeContacts.names.clear(); FakeContacts.queried.clear(); FakeContacts.denied = false
        FakeContacts.names["+81312345678"] = "山田太郎"
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        val resolver = c.contactResolverProvider.get()

        // The formatted number is reduced to +81312345678 before lookup, with spaces, brackets and
        // hyphens dropped; the recorded queries confirm this.
        assertEquals("山田太郎", resolver.resolve("+81 (3) 1234-5678"))
        assertNull(resolver.resolve("090-0000-0000"))
        // A blank number is answered without a query, since queried ends up with only two entries.
        assertNull(resolver.resolve("  "))
        // Found and not-found numbers are both answered from the caches afterwards.
        FakeContacts.names["+81312345678"] = "別人"
        FakeContacts.names["09000000000"] = "後から追加"
        assertEquals("山田太郎", resolver.resolve("+81312345678"))
        assertNull(resolver.resolve("09000000000"))
        // Exactly two provider queries were made in total, so each number was looked up once and
        // every later answer came from cache.
        assertEquals(listOf("+81312345678", "09000000000"), FakeContacts.queried)
        // Without the contacts permission the number stays unresolved.
        FakeContacts.denied = true
        // The SecurityException from the provider ends as null instead of propagating.
        assertNull(resolver.resolve("0120-111-222"))
    }

    // ---- AudioTestManager ----

    @Test
    fun audioTestReportsEachSourceWithItsAmplitude() = runBlocking {
        installMic(1000)
        val results = c.audioTestManagerProvider.get().testAllSources()
        // Three sources are tested in this order, and all of them read the same shadow source.
        assertEquals(listOf("VOICE_CALL", "VOICE_COMMUNICATION", "MIC"), results.map { it.sourceName })
        for (r in results) {
            assertTrue(r.toString(), r.isAvailable && r.errorMessage == null)
            // Sampling may miss the exact crest of the 1000-peak sine, hence 990–1000. For that
            // sine the mean of absolute values is 2/π × 1000, about 637, which lies inside
            // 500–750.
            assertTrue(r.toString(), r.peakAmplitude in 990..1000 && r.averageAmplitude in 500.0..750.0)
        }
    }
}
