/*
 * Runs TranscriptionWorker directly through TestListenableWorkerBuilder with the component's
 * worker factory, against a WAV written in setUp and its recording row for call id c1. HTTPS is
 * blocked around each test, so a missing model cannot be fetched. One test places a 16-byte model
 * file and checks the saved segments, the status and the rerun. The other deletes the model and
 * checks the retry and failure results by run attempt.
 */
package jp.pelrelin.pro.service

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import jp.pelrelin.pro.CleanAppRule
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.domain.model.TranscriptionSegment
import jp.pelrelin.pro.whisper.TranscriptionWorker
import jp.pelrelin.pro.whisper.WhisperModelManager
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TranscriptionWorkerTest {
    @get:Rule(order = 0) val clean = CleanAppRule()

    private val component get() = clean.component
    private val recordingDao get() = component.recordingDaoProvider.get()
    /**
     * The small-q5_1 model file in the model manager's directory. Whether it exists decides if the
     * worker transcribes or tries to download.
     */
    private val modelFile get() = File(
        component.whisperModelManagerProvider.get().getModelDir(),
        WhisperModelManager.AVAILABLE_MODELS.getValue("small-q5_1").fileName
    )
    private var recordingId = 0L

    @Before
    fun setUp() {
        // Network access stays off until tearDown.
        blockHttps()
        // 0.3 s silence, 0.5 s tone, 0.6 s silence, 0.5 s tone, 0.3 s silence
        val samples = ShortArray(35_200) { i ->
            if (i in 4_800 until 12_800 || i in 22_400 until 30_400) (9000 * sin(i * 0.17)).toInt().toShort() else 0
        }
        // Writes a 44-byte header and then 35,200 samples, which is 2.2 s at 16 kHz. The header
        // gives PCM format 1, mono, 16000 Hz, a byte rate of 32000 (16000 × 2), block align 2 and
        // 16 bits, and the RIFF size is 36 plus the data bytes.
        val wav = File(clean.app.filesDir, "two_bursts.wav")
        wav.writeBytes(
            ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples.size * 2)
                .apply { samples.forEach { putShort(it) } }.array()
        )
        recordingId = runBlocking { recordingDao.insert(RecordingEntity(callId = "c1", filePath = wav.path)) }
    }

    @After
    fun tearDown() = unblockHttps()

    /**
     * attempt sets the run attempt count that the worker sees.
     */
    private fun runWorker(attempt: Int = 0): Result = runBlocking {
        TestListenableWorkerBuilder<TranscriptionWorker>(clean.app)
            .setWorkerFactory(component.workerFactory)
            .setInputData(workDataOf(TranscriptionWorker.KEY_CALL_ID to "c1"))
            .setRunAttemptCount(attempt)
            .build()
            .doWork()
    }

    private fun status() = runBlocking { recordingDao.getByCallId("c1")!!.transcriptionStatus }

    @Test
    fun transcribesTheWavIntoOneRowWithMillisecondSegments() {
        modelFile.writeBytes(ByteArray(16) { 1 })

        assertEquals(Result.success(), runWorker())
        assertEquals("COMPLETED", status())
        val saved = runBlocking { component.transcriptionDaoProvider.get().getByRecordingId(recordingId)!! }
        val segments = Json.decodeFromString<List<TranscriptionSegment>>(saved.segments)
        // The segments follow the tone bursts at 16 samples per millisecond: 4,800/16 = 300 to
        // 12,800/16 = 800, and 22,400/16 = 1400 to 30,400/16 = 1900.
        assertEquals(listOf(300L to 800L, 1400L to 1900L), segments.map { it.startMs to it.endMs })
        assertEquals(segments.joinToString("") { it.text }.trim(), saved.fullText)

        // A second run leaves still one matching row, so rerunning does not add a duplicate.
        assertEquals(Result.success(), runWorker())
        val rows = runBlocking { recordingDao.searchByTranscription("").first() }
        assertEquals(1, rows.size)
    }

    @Test
    fun missingModelWhoseDownloadFailsIsRetriedThenFails() {
        modelFile.delete()
        for (attempt in 0..3) {
            // Attempts 0 to 2 return retry and attempt 3 returns failure, with the status FAILED
            // after each of them.
            assertEquals(if (attempt < 3) Result.retry() else Result.failure(), runWorker(attempt))
            assertEquals("FAILED", status())
        }
        // The failed download leaves no model file behind.
        assertFalse(modelFile.exists())
    }
}
