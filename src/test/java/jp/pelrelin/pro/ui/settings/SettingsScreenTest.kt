/*
 * Drives the settings screen inside MainActivity, with CleanAppRule as the outer rule and setup
 * already completed. One test changes every control, then relaunches to check that each value was
 * stored and is shown again. The other tests check the setup status card's count after grants and
 * a resume, that each navigation row opens its screen and back returns to settings, and that the
 * model download shows 50% progress before its done state. Rows are reached through scrollTo, and
 * waits use waitOnMain so that DataStore writes and view-model work queued on the main looper can
 * finish.
 */
package jp.pelrelin.pro.ui.settings

import android.Manifest
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import jp.pelrelin.pro.CleanAppRule
import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.ui.settings.LocalHttpServer.Companion.replyModelInHalves
import jp.pelrelin.pro.service.CallRecordingService
import jp.pelrelin.pro.ui.theme.DarkModeManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val clean = CleanAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = clean.app
    private val prefs get() = clean.component.appPreferencesProvider.get()

    /**
     * Marks setup done so the launch opens the main screen, where the 設定 button is.
     */
    @Before
    fun setupDone() = runBlocking { prefs.setSetupCompleted(true) }

    private fun openSettings() = compose.onNodeWithContentDescription("設定").performClick()
    /**
     * Each row is scrolled into view before it is returned, because rows further down the list may
     * not be on screen.
     */
    private fun row(text: String) = compose.scrollTo(text)
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Lets a wait read suspending preference flows by blocking inside the condition, which
     * waitOnMain re-evaluates after each main-looper idle.
     */
    private fun waitFor(check: suspend () -> Boolean) = compose.waitOnMain { runBlocking { check() } }

    @Test
    fun everySettingShowsItsStoredValueAndPersistsAChange() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // The switch stores the setting, then stops or starts the service.
            row("録音サービス").assertIsOn().performClick()
            // nextStoppedService hands out each stopped-service intent once, so the wait keeps the
            // first non-null one.
            var stopped: Intent? = null
            compose.waitOnMain { stopped = shadowOf(app).nextStoppedService; stopped != null }
            assertEquals(CallRecordingService::class.java.name, stopped!!.component?.className)
            assertFalse(runBlocking { prefs.isServiceEnabled.first() })
            // Cleared so that the peek below can only see the start caused by switching the
            // service back on.
            shadowOf(app).clearStartedServices()
            row("録音サービス").assertIsOff().performClick()
            compose.waitOnMain { shadowOf(app).peekNextStartedService() != null }
            assertEquals(CallRecordingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
            // This is the third click (on, off, on, off), so the relaunch expects the switch to be
            // off.
            row("録音サービス").performClick()

            row("MIC").performClick()
            row("圧縮保存").assertIsOff().performClick()
            row("自動削除").assertIsOff().performClick()
            // 90日 is the default period, shown before 30日 is picked.
            row("保存期間: 90日").assertExists()
            row("30日").performClick()
            row("自動文字起こし").assertIsOn().performClick()
            row("base").performClick()
            row("ダーク").performClick()
            // The shared DarkModeManager changes at once. The relaunch then checks a newly built
            // one.
            assertEquals(DarkModeManager.ThemeMode.DARK, clean.component.darkModeManagerProvider.get().themeMode.value)
            // Biometric unlock stays disabled until アプリロック is turned on.
            row("生体認証").assertIsNotEnabled()
            row("アプリロック").performClick()
            row("生体認証").assertIsEnabled().performClick()
            // Waits for these stored values before the activity closes, so the second launch reads
            // them.
            waitFor { prefs.whisperModel.first() == "base" && !prefs.autoTranscribe.first() && prefs.autoDeleteDays.first() == 30 }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            row("録音サービス").assertIsOff()
            row("音声ソース: MIC").assertExists()
            row("圧縮保存").assertIsOn()
            row("自動削除").assertIsOn()
            row("保存期間: 30日").assertExists()
            row("自動文字起こし").assertIsOff()
            row("音声認識モデル: base").assertExists()
            row("ダーク").assertIsSelected()
            // A new DarkModeManager built from app still reads DARK, so the choice was persisted
            // and not just held in memory.
            assertEquals(DarkModeManager.ThemeMode.DARK, DarkModeManager(app).themeMode.value)
            assertTrue(clean.component.appLockManagerProvider.get().isBiometricEnabled)
        }
    }

    @Test
    fun setupStatusCardCountsCompletedStepsAndRefreshesOnResume() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSettings()
            // Nothing is granted yet, so none of the five steps counts.
            row("セットアップ状況 0/5").assertExists()
            shadowOf(app).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS
            )
            ShadowSettings.setCanDrawOverlays(true)
            // Moving to STARTED and back to RESUMED runs onResume, which refreshes the card. The
            // five permissions count as one step (基本権限) and the overlay as another, giving 2/5.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            row("セットアップ状況 2/5").assertExists()
            row("✓ 基本権限").assertExists()
            row("✓ オーバーレイ表示").assertExists()
        }
    }

    @Test
    fun navigationRowsOpenTheirScreens() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSettings()
            // Each pair is a row label and a text that appears only on the screen it opens. The
            // wizard opens at its first step.
            val targets = listOf(
                "辞書" to "ユーザー辞書", "番号フィルター" to "番号フィルター", "フォルダ管理" to "フォルダ",
                "カレンダー" to "カレンダー", "統計" to "統計", "セットアップウィザード" to "ステップ 1/8: ようこそ"
            )
            for ((label, screenTitle) in targets) {
                row(label).performClick()
                // The 設定 title disappearing confirms that the screen really changed before the new
                // screen's text is checked.
                compose.onNodeWithText("設定").assertDoesNotExist()
                compose.onNodeWithText(screenTitle).assertExists()
                // Back goes through the activity's dispatcher, as a system back press would.
                scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
                compose.onNodeWithText("設定").assertExists()
            }
        }
    }

    @Test
    fun modelDownloadShowsProgressThenTheDownloadedState() {
        // Holds back the second half of the model until it is counted down.
        val rest = CountDownLatch(1)
        LocalHttpServer { ex -> ex.replyModelInHalves(rest) }.use { server ->
            withModelUrl(server.url("/ggml-small-q5_1.bin")) {
                ActivityScenario.launch(MainActivity::class.java).use {
                    openSettings()
                    row("モデルをダウンロード").performClick()
                    // 8192 of 16384 bytes have arrived, which is 50%.
                    compose.waitOnMain { shows("ダウンロード中… 50%") }
                    rest.countDown()
                    compose.waitOnMain { shows("モデルはダウンロード済み") }
                }
            }
        }
    }
}
