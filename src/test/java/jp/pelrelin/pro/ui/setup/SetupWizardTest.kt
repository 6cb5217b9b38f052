/*
 * Walks the eight-step setup wizard in MainActivity, faking each system grant through Robolectric
 * shadows instead of real system screens. The tests cover several flows. The first run ends on the
 * main screen and is skipped on the next launch. Opening the wizard from settings returns there,
 * and the reset brings the wizard back. Each step launches its system screen and moves on one
 * second after its condition holds. The wizard starts at the first incomplete step. The model
 * download and recording-test steps are checked last. Helpers that satisfy a step's condition must
 * run before launch when a test expects the wizard to open past that step.
 */
package jp.pelrelin.pro.ui.setup

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import jp.pelrelin.pro.CleanAppRule
import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.ui.settings.LocalHttpServer
import jp.pelrelin.pro.ui.settings.LocalHttpServer.Companion.reply
import jp.pelrelin.pro.ui.settings.LocalHttpServer.Companion.replyModelInHalves
import jp.pelrelin.pro.ui.settings.scrollTo
import jp.pelrelin.pro.ui.settings.waitOnMain
import jp.pelrelin.pro.ui.settings.withModelUrl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class SetupWizardTest {
    @get:Rule(order = 0) val clean = CleanAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = clean.app
    private val prefs get() = clean.component.appPreferencesProvider.get()
    /**
     * Requested together by the permission step. A test asserts that the requested set equals this
     * one.
     */
    private val basic = arrayOf(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS
    )

    /**
     * Steps are identified by their title: the step number out of 8 plus the step name.
     */
    private fun title(n: Int, name: String) = compose.onNodeWithText("ステップ $n/8: $name")
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A completed step moves on after its one-second delay. */
    private fun afterAdvanceDelay() {
        // Advances the paused main looper's clock by one second and runs whatever falls due, so
        // the delayed advance fires without any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
    }

    /**
     * Step 1 has only 次へ, and six skips move through steps 2 to 7. That makes 1 + 6, reaching step
     * 8, which has 完了 and no 次へ.
     */
    private fun walkToTheEnd() {
        click("次へ")
        repeat(6) { click("スキップ") }
        title(8, "完了").assertExists()
        compose.onNodeWithText("次へ").assertDoesNotExist()
        click("完了")
    }

    private fun excludeFromBatteryOptimization() =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    private fun enableOwnAccessibilityService() {
        val info = AccessibilityServiceInfo()
        // mResolveInfo is set by reflection so that the enabled list holds a service from this
        // package named LineCallAccessibilityService.
        ReflectionHelpers.setField(info, "mResolveInfo", ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = "LineCallAccessibilityService" }
        })
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
    }

    /** Steps 1-4 done, so the wizard opens at the model step. */
    private fun completeStepsUpToModel() {
        // Satisfies the checks behind the permission, battery, overlay and accessibility steps, so
        // the wizard opens at step 6.
        shadowOf(app).grantPermissions(*basic)
        excludeFromBatteryOptimization()
        ShadowSettings.setCanDrawOverlays(true)
        enableOwnAccessibilityService()
    }

    @Test
    fun firstRunGoesThroughTheWizardToMainAndTheNextLaunchSkipsIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The first run starts in the wizard because setup was never completed.
            compose.waitOnMain { shows("通話録音アプリへようこそ") }
            // The welcome step offers no skip.
            compose.onNodeWithText("スキップ").assertDoesNotExist()
            walkToTheEnd()
            compose.onNodeWithText("通話録音").assertExists()
            // Waits until completion is stored; otherwise the second launch could read the old
            // flag.
            compose.waitOnMain { runBlocking { prefs.setupCompleted.first() } }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitOnMain { shows("通話録音") }
            compose.onNodeWithText("通話録音アプリへようこそ").assertDoesNotExist()
        }
    }

    @Test
    fun settingsOpensTheWizardInItsGraphAndItsResetBringsTheWizardBack() {
        // With setup done, the launch lands on the main screen, and the wizard is reached only
        // through settings.
        runBlocking { prefs.setSetupCompleted(true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("設定").performClick()
            compose.scrollTo("セットアップウィザード").performClick()
            title(1, "ようこそ").assertExists()
            walkToTheEnd()
            // Finishing a wizard opened from settings returns to settings, not to the main screen.
            compose.onNodeWithText("設定").assertExists()
            compose.scrollTo("セットアップをリセット").performClick()
            // The reset clears the stored flag, so the next launch starts the wizard again.
            compose.waitOnMain { !runBlocking { prefs.setupCompleted.first() } }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitOnMain { shows("通話録音アプリへようこそ") }
        }
    }

    @Test
    fun stepsOpenTheirSystemScreensAndAdvanceOnceGranted() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: Activity
            // The activity is captured so its requested permissions and started activities can be
            // read through its shadow.
            scenario.onActivity { activity = it }
            click("次へ")
            // Step 2 disables 次へ until the permissions are granted.
            compose.onNodeWithText("次へ").assertIsNotEnabled()
            click("権限を許可")
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(basic.toSet(), request.requestedPermissions.toSet())
            // Grants the permissions in the shadow first, then delivers the result callback by
            // hand with every entry granted, since no dialog answers in the test.
            shadowOf(app).grantPermissions(*basic)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
            compose.onNodeWithText("すべての権限が許可されています").assertExists()
            afterAdvanceDelay()
            title(3, "バッテリー最適化").assertExists()

            fun returnFrom(action: String) {
                // Takes the next activity started for a result and returns RESULT_CANCELED. The
                // step still advances because its condition was already met in the shadow, so
                // advancing here cannot depend on RESULT_OK.
                val started = shadowOf(activity).nextStartedActivityForResult
                assertEquals(action, started.intent.action)
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
                afterAdvanceDelay()
            }
            click("最適化を解除")
            // Granted between the click and the return, as a user would do on the system screen.
            excludeFromBatteryOptimization()
            returnFrom(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            title(4, "オーバーレイ").assertExists()

            // A device with no screen for the overlay request: the wizard stays and says so.
            shadowOf(app).checkActivities(true)
            click("オーバーレイを許可")
            assertEquals("設定画面を開けませんでした。「スキップ」をタップして先に進めます。", ShadowToast.getTextOfLatestToast())
            // Activity checks are turned off again so that the second click can start the overlay
            // screen.
            shadowOf(app).checkActivities(false)
            click("オーバーレイを許可")
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
            // The overlay is granted before the resume so that the re-check sees it.
            ShadowSettings.setCanDrawOverlays(true)
            // Coming back from the system screen resumes the activity, which re-checks.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            afterAdvanceDelay()
            title(5, "アクセシビリティ").assertExists()

            click("ユーザー補助設定を開く")
            enableOwnAccessibilityService()
            returnFrom(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            title(6, "音声認識モデル").assertExists()
        }
    }

    @Test
    fun wizardOpensAtTheFirstIncompleteStepAndOffersSkipOnlyWhereNotDone() {
        // Permissions and battery are done but the overlay is not, so the wizard opens at step 4.
        shadowOf(app).grantPermissions(*basic)
        excludeFromBatteryOptimization()
        ActivityScenario.launch(MainActivity::class.java).use {
            title(4, "オーバーレイ").assertExists()
            // An incomplete step disables 次へ and offers スキップ.
            compose.onNodeWithText("次へ").assertIsNotEnabled()
            compose.onNodeWithText("スキップ").assertExists()
            click("戻る")
            title(3, "バッテリー最適化").assertExists()
            // A completed step enables 次へ and hides スキップ.
            compose.onNodeWithText("次へ").assertIsEnabled()
            compose.onNodeWithText("スキップ").assertDoesNotExist()
        }
    }

    @Test
    fun modelStepReportsAFailedDownloadThenDownloadsWithProgress() {
        completeStepsUpToModel()
        // The first request gets HTTP 500. After the flag flips, requests get the model in two
        // halves.
        val failing = AtomicBoolean(true)
        val rest = CountDownLatch(1)
        LocalHttpServer { ex ->
            if (failing.get()) ex.reply(500) else ex.replyModelInHalves(rest)
        }.use { server ->
            withModelUrl(server.url("/ggml-small-q5_1.bin")) {
                ActivityScenario.launch(MainActivity::class.java).use {
                    title(6, "音声認識モデル").assertExists()
                    click("モデルをダウンロード")
                    compose.waitOnMain { shows("ダウンロードに失敗しました") }
                    // Flipped before the retry so that the second click downloads the model.
                    failing.set(false)
                    click("モデルをダウンロード")
                    // 8192 of 16384 bytes gives 50%.
                    compose.waitOnMain { shows("ダウンロード中… 50%") }
                    rest.countDown()
                    compose.waitOnMain { shows("✓ モデルはダウンロード済み") }
                    // The finished download moves the wizard on after its one-second delay.
                    afterAdvanceDelay()
                    title(7, "録音テスト").assertExists()
                }
            }
        }
    }

    @Test
    fun audioTestStoresTheLoudestSourceAsPreferredAndAdvances() {
        completeStepsUpToModel()
        // A one-byte file at the model's path, together with the earlier steps being done, makes
        // the wizard open at the recording test.
        File(app.filesDir, "whisper-models/ggml-small-q5_1.bin").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        // MIC reads a constant 3000 and every other source reads 100, so MIC is the loudest and is
        // the one stored.
        ShadowAudioRecord.setSourceProvider { record ->
            val level: Short = if (record.audioSource == MediaRecorder.AudioSource.MIC) 3000 else 100
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // Fills exactly the requested slice and reports all of it as read.
                    audioData.fill(level, offsetInShorts, offsetInShorts + sizeInShorts)
                    return sizeInShorts
                }
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            title(7, "録音テスト").assertExists()
            click("録音テストを実行")
            // Each of the three sources is sampled for three seconds of wall-clock time, which a
            // machine's clock adjustment can stretch; the choice is stored before the results show.
            compose.waitOnMain(90_000) { runBlocking { prefs.preferredAudioSource.first() } == "MIC" }
            // A constant level makes the average and the maximum both 3000.
            compose.waitOnMain { shows("✓ MIC: 平均 3000.0 / 最大 3000") }
            afterAdvanceDelay()
            title(8, "完了").assertExists()
        }
    }
}
