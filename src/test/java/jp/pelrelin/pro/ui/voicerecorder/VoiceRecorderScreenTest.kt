/*
 * Records through the voice recorder screen with a faked microphone. It then checks the elapsed
 * time, the level meter, the saved WAV recording and its entry in the list.
 */
package jp.pelrelin.pro.ui.voicerecorder

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import jp.pelrelin.pro.domain.model.CallType
import jp.pelrelin.pro.ui.ScreenTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class VoiceRecorderScreenTest : ScreenTestBase() {
    /**
     * Clears the shared source provider so it does not carry over into later tests.
     */
    @After fun clearSource() = ShadowAudioRecord.clearSource()

    /** A microphone delivering a constant level of half the 16-bit range. */
    private fun installMic() = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, o: Int, s: Int, b: Boolean): Int {
                // Each read takes 20 ms of real time, which paces the recorder loop.
                Thread.sleep(20)
                // Each step writes one 16-bit little-endian sample as a low byte and a high byte.
                // The bound o + s - 1 keeps i + 1 inside the requested slice.
                for (i in o until o + s - 1 step 2) { a[i] = 0x00; a[i + 1] = 0x40 }
                return s
            }
        }
    }

    /**
     * Reads the current value of the only progress node on screen, the level meter.
     */
    private fun level() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .fetchSemanticsNodes().single().config[SemanticsProperties.ProgressBarRangeInfo].current

    @Test
    fun recordingShowsTimeAndLevelAndStopSavesAManualWavThatTheListShows() {
        installMic()
        launch {
            clickDesc("ボイスレコーダー")
            click("録音開始")
            waitShown("録音停止", "00:00")
            // The sleep gives the recording thread real time to read samples. Then 1.1 s of
            // main-looper time moves the timer past 00:00.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
            waitGone("00:00")
            // Half the 16-bit range should show a level near 0.5.
            waitFor { level() in 0.45f..0.55f }
            click("録音停止")
            waitShown("録音を保存しました", "録音開始")
            // Stopping resets the meter to zero.
            assertEquals(0f, level())

            // Exactly one recording is stored.
            val saved = runBlocking { c.recordingRepositoryProvider.get().getAllRecordings().first() }.single()
            assertEquals(CallType.MANUAL, saved.callType)
            assertTrue(saved.callId.startsWith("manual_") && saved.durationMs > 0)
            val wav = File(saved.filePath)
            // The stored size must match the file on disk.
            assertEquals(wav.length(), saved.fileSizeBytes)
            // More than the 44-byte WAV header, and a file starting with RIFF, means audio data
            // followed the header.
            assertTrue(wav.length() > 44 && String(wav.readBytes().copyOf(4)) == "RIFF")

            clickDesc("戻る")
            // The list labels the MANUAL recording as 手動録音.
            waitShown("手動録音")
        }
    }
}
