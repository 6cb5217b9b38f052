/*
 * Tests the app's Whisper helpers through components taken from the rule-provided
 * `clean.component`: the summary generator, speaker diarizer, real-time transcriber, language
 * manager and model downloader. Audio inputs are built from a 440 Hz sine at 16 kHz (`tone`) and
 * silent gaps (`speech`), so sample counts map to milliseconds as count / 16. Model downloads
 * never leave the machine: a JVM-wide https handler sends requests for the model host to a local
 * `HttpServer`, which is started before and stopped after each test.
 */
package jp.pelrelin.pro.whisper

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import jp.pelrelin.pro.CleanAppRule
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WhisperCallsTest {
    @get:Rule val clean = CleanAppRule()
    /**
     * A getter, so every access reads `clean.component` again rather than caching one instance.
     */
    private val c get() = clean.component

    /**
     * Amplitude 0.3 at 440 Hz; `it / 16000` turns the sample index into seconds, so 16_000 samples
     * are one second of voice.
     */
    private fun tone(samples: Int) = FloatArray(samples) { 0.3f * sin(it * 2 * Math.PI * 440 / 16000).toFloat() }
    /**
     * Each pair is (voiced, sample count); unvoiced parts are zero-filled, and the parts are
     * joined in order.
     */
    private fun speech(vararg parts: Pair<Boolean, Int>) =
        parts.flatMap { (voiced, n) -> (if (voiced) tone(n) else FloatArray(n)).toList() }.toFloatArray()

    // ---- SummaryGenerator ----

    @Test
    fun summaryKeepsTheFiveBestSentencesInTextOrder() {
        // Six sentences: the first becomes the title and four of the remaining five become
        // bullets, in text order, with `。` dropped and `・` prefixed.
        val text = "本日の会議の予定を確認しました。天気の話をしました。プロジェクトの結果を報告します。" +
            "来週までに資料が必要です。昼食はカレーでした。最後に次回の日程を決定しました。"
        // 3_725_000 ms is 3725 s, formatted as 62 minutes 5 seconds.
        val summary = c.summaryGeneratorProvider.get().generateSummary(text, 3_725_000)
        assertEquals(
            SummaryGenerator.Summary(
                "本日の会議の予定を確認しました",
                listOf("・天気の話をしました", "・プロジェクトの結果を報告します", "・来週までに資料が必要です", "・最後に次回の日程を決定しました"),
                "62分5秒", text.length
            ),
            summary
        )
    }

    @Test
    fun summaryOfBlankOrOnlyShortFragments() {
        val generator = c.summaryGeneratorProvider.get()
        // Whitespace-only text yields the fixed placeholder title, no bullets and length 0.
        assertEquals(SummaryGenerator.Summary("文字起こしデータなし", emptyList(), "0分0秒", 0), generator.generateSummary(" \n", 0))
        // Text made only of short fragments is kept whole as the title with no bullets; 3_500 ms
        // shows as 3 seconds, so the fraction is dropped.
        assertEquals(SummaryGenerator.Summary("はい。ええ。", emptyList(), "0分3秒", 6), generator.generateSummary("はい。ええ。", 3_500))
    }

    // ---- SpeakerDiarizer ----

    @Test
    fun diarizeGivesTheSpeechSegmentsMergingShortPauses() = runBlocking {
        val diarizer = c.speakerDiarizerProvider.get()
        // Segment bounds are in ms: 15_360 voiced samples is 0–960 ms, the 960 ms silence splits
        // the speech, and 7_680 samples run 1920–2400 ms.
        assertEquals(
            listOf(SpeakerDiarizer.SpeakerSegment(0, 0, 960), SpeakerDiarizer.SpeakerSegment(0, 1920, 2400)),
            diarizer.diarize(speech(true to 15_360, false to 15_360, true to 7_680))
        )
        // A 300 ms pause of the same speaker does not split the segment.
        assertEquals(
            listOf(SpeakerDiarizer.SpeakerSegment(0, 0, 1200)),
            diarizer.diarize(speech(true to 9_600, false to 4_800, true to 4_800))
        )
        // Empty audio gives no segments.
        assertEquals(emptyList<SpeakerDiarizer.SpeakerSegment>(), diarizer.diarize(FloatArray(0)))
        // Background noise between utterances is not taken for a change of speaker; a much quieter voice is.
        val noise = FloatArray(9_600) { 0.003f * sin(it * 0.5f) }
        // A third of the tone's amplitude; together with the low noise it checks that the level
        // change marks a new speaker but the noise does not.
        val quieter = tone(4_800).map { it / 3 }.toFloatArray()
        assertEquals(listOf(0, 0, 1), diarizer.diarize(tone(4_800) + noise + tone(4_800) + noise + quieter).map { it.speakerId })
    }

    // ---- RealTimeTranscriber (over the libwhisper_jni stand-in) ----

    private fun model() = File(clean.app.filesDir, "model.bin").apply { writeBytes(ByteArray(16) { 1 }) }

    @Test
    fun realTimeTranscriberEmitsEachFiveSecondChunkAndTheTailOnStop() = runBlocking {
        val transcriber = c.realTimeTranscriberProvider.get()
        // The model file only needs to exist with non-zero bytes for start to accept it.
        transcriber.start(model().path)
        transcriber.feedAudio(tone(40_000))
        // 40_000 samples is 2.5 s, below a 5 s chunk, so nothing has been emitted yet.
        assertTrue(transcriber.results.replayCache.isEmpty())
        transcriber.feedAudio(tone(40_000))
        val partial = transcriber.results.replayCache.single()
        // The second feed completes 80_000 samples (5 s), giving one non-final result for 0–5000
        // ms.
        assertEquals("[segment 1: 0-5000 ms]" to false, partial.text to partial.isFinal)
        // Half of the chunk is kept for overlap, and stop transcribes it as the final result.
        transcriber.stop()
        val last = transcriber.results.replayCache.single()
        // The kept overlap is 40_000 samples (2.5 s), which `stop` emits as a final result.
        assertEquals("[segment 1: 0-2500 ms]" to true, last.text to last.isFinal)
    }

    @Test
    fun realTimeTranscriberIgnoresAudioWithoutAModelAndDropsATailOfOneSecond() = runBlocking {
        val transcriber = c.realTimeTranscriberProvider.get()
        // With no model file at this path, the audio fed afterwards produces no result, even
        // through `stop`.
        transcriber.start(File(clean.app.filesDir, "missing.bin").path)
        transcriber.feedAudio(tone(80_000))
        transcriber.stop()
        assertTrue(transcriber.results.replayCache.isEmpty())

        transcriber.start(model().path)
        // A 1 s tail is too short to be transcribed on `stop`, and audio fed after `stop` is
        // ignored.
        transcriber.feedAudio(tone(16_000))
        transcriber.stop()
        transcriber.feedAudio(tone(80_000))
        assertTrue(transcriber.results.replayCache.isEmpty())
    }

    // ---- LanguageManager ----

    @Test
    fun languageParamAndJapaneseNames() {
        val languages = c.languageManagerProvider.get()
        // "auto" maps to no language parameter, so the language is left to detection.
        assertNull(languages.getWhisperLanguageParam("auto"))
        assertEquals("en", languages.getWhisperLanguageParam("en"))
        assertEquals("韓国語", languages.getLanguageNameJa("ko"))
        assertEquals("自動検出", languages.getLanguageNameJa("auto"))
        // A code with no Japanese name comes back unchanged.
        assertEquals("it", languages.getLanguageNameJa("it"))
    }

    // ---- WhisperModelManager: downloads go to a local server, never to the model host ----

    companion object {
        private const val REDIRECT = "test.whisperModelHost"

        /**
         * Sends https requests for the model host to the address in the system property [REDIRECT]
         * (and fails them when it is unset); other https addresses keep the JDK's own handler.
         */
        private fun installRedirect() {
            // `URL.setURLStreamHandlerFactory` may be set only once per JVM, so a system property
            // records that it was installed and later calls return early.
            if (System.getProperty("$REDIRECT.installed") != null) return
            // Created before the factory is installed, so it holds the JDK's own https handler.
            // `URL(context, spec)` with a matching protocol reuses that handler for other hosts.
            val jdkHttps = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        if (u.host != "huggingface.co") return URL(jdkHttps, u.toString()).openConnection()
                        val base = System.getProperty(REDIRECT) ?: throw IOException("no network in tests: $u")
                        // The request path is appended to the local base, so the server sees the
                        // same file name.
                        return URL(base + u.file).openConnection()
                    }
                }
            }
            System.setProperty("$REDIRECT.installed", "true")
        }
    }

    private lateinit var server: HttpServer
    /**
     * Non-constant byte pattern, compared byte for byte against the saved file.
     */
    private val body = ByteArray(20_000) { (it % 251).toByte() }

    @Before
    fun startServer() {
        installRedirect()
        // Port 0 picks a free ephemeral port, read back below for the redirect property.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The file name decides the reply: the base model gets the full body, medium declares
        // 20_000 bytes but sends 100, and any other name gets 500 with no body (-1).
        server.createContext("/") { exchange ->
            when (exchange.requestURI.path.substringAfterLast('/')) {
                "ggml-base.bin" -> { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body) }
                "ggml-medium-q5_0.bin" -> { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.write(body, 0, 100) }
                else -> exchange.sendResponseHeaders(500, -1)
            }
            // Closing the exchange ends the response; without it the client would wait for the
            // rest of the body.
            exchange.close()
        }
        server.start()
        System.setProperty(REDIRECT, "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        // Cleared so a later request fails with "no network" instead of reaching a stopped server.
        System.clearProperty(REDIRECT)
        server.stop(0)
    }

    @Test
    fun downloadModelSavesTheFileWithProgress() = runBlocking {
        val models = c.whisperModelManagerProvider.get()
        assertFalse(models.isModelDownloaded("base"))
        assertNull(models.getModelPath("base"))
        val progress = mutableListOf<Float>()
        val file = models.downloadModel("base") { progress += it }.getOrThrow()
        assertArrayEquals(body, file.readBytes())
        assertEquals(File(models.getModelDir(), "ggml-base.bin").path, models.getModelPath("base"))
        assertTrue(models.isModelDownloaded("base"))
        // The model directory holds only the final file, with no temporary or partial files.
        assertEquals(listOf("ggml-base.bin"), models.getModelDir().list()!!.toList())
        assertEquals(1f, progress.last())
        // Progress never decreases, and its last value is 1.
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun downloadModelFailsWithoutLeavingFiles() = runBlocking {
        val models = c.whisperModelManagerProvider.get()
        // An unsupported model name fails with `IllegalArgumentException`, unlike the HTTP
        // failures below.
        assertTrue(models.downloadModel("large").exceptionOrNull() is IllegalArgumentException)
        assertEquals("ダウンロード失敗: HTTPステータス 500", models.downloadModel("small-q5_1").exceptionOrNull()?.message)
        // A body cut short leaves no partial file behind.
        assertTrue(models.downloadModel("medium-q5_0").exceptionOrNull() is IOException)
        // The host does not answer.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty(REDIRECT, "http://127.0.0.1:$closedPort")
        assertTrue(models.downloadModel("base").exceptionOrNull() is IOException)
        // None of the failed downloads left a file behind.
        assertTrue(models.getModelDir().list()!!.isEmpty())
        assertFalse(models.isModelDownloaded("base") || models.isModelDownloaded("small-q5_1"))
        // A zero-length file has a path but does not count as downloaded.
        File(models.getModelDir(), "ggml-base.bin").createNewFile()
        // `getModelPath` only needs the file to exist, while `isModelDownloaded` also needs it to
        // be non-empty.
        assertTrue(models.getModelPath("base") != null && !models.isModelDownloaded("base"))
    }
}
