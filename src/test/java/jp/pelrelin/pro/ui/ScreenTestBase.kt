package jp.pelrelin.pro.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import jp.pelrelin.pro.CleanAppRule
import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** MainActivity past the setup wizard and the update check, with data put in through the app component. */
abstract class ScreenTestBase {
    @get:Rule(order = 0) val clean = CleanAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    val c get() = clean.component

    @Before
    fun skipSetupAndUpdateCheck() = runBlocking {
        val prefs = c.appPreferencesProvider.get()
        prefs.setSetupCompleted(true)
        prefs.setLastUpdateCheckTimestamp(System.currentTimeMillis())
    }

    fun rec(
        name: String?, at: Long, type: String = "INCOMING", durationMs: Long = 60_000,
        size: Long = 0, status: String = "PENDING", number: String? = null,
    ): Long = runBlocking {
        c.recordingRepositoryProvider.get().insertRecording(
            RecordingEntity(
                callId = "call-$at-$name", filePath = "/nonexistent/$at.wav", durationMs = durationMs, phoneNumber = number,
                contactName = name, callType = type, timestamp = at, fileSizeBytes = size, transcriptionStatus = status
            )
        )
    }

    fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    fun nodes(text: String): List<SemanticsNode> = compose.onAllNodesWithText(text).fetchSemanticsNodes()
    fun shown(text: String) = nodes(text).isNotEmpty()

    /**
     * Polls [condition] for up to 15 s, moving the main looper's clock on between polls: flows that
     * debounce or tick on the main thread only advance with it.
     */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met within 15 s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
    fun waitShown(vararg texts: String) = waitFor { texts.all { shown(it) } }
    fun waitGone(text: String) = waitFor { !shown(text) }
    fun waitDesc(desc: String) = waitFor { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
    /** Clicks [text] once it is shown: a screen's content may arrive from Room after its title. */
    fun click(text: String) {
        waitShown(text)
        compose.onNodeWithText(text).performClick()
    }
    fun clickDesc(desc: String) {
        waitDesc(desc)
        compose.onNodeWithContentDescription(desc).performClick()
    }

    /** Opens settings and the row [label] below it in its list. */
    fun openFromSettings(label: String) {
        clickDesc("設定")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        click(label)
    }

    /** Waits until [label] and [value] are shown side by side on one row. */
    fun waitRow(label: String, value: String) = waitFor {
        nodes(label).any { l -> nodes(value).any { it.boundsInRoot.top == l.boundsInRoot.top && it.id != l.id } }
    }
}
