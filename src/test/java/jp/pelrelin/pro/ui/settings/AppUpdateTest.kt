/*
 * Runs the in-app update check end to end against a LocalHttpServer whose handler builds a JSON
 * feed from feedVersion and feedStatus. Before each test, the package's manifest metadata is
 * pointed at the server's feed URL and setup is marked done, so MainActivity opens straight onto
 * the main screen. The tests cover three cases: a launch check that finds a newer version and
 * queues its APK with DownloadManager, the 24-hour limit on launch checks measured from the stored
 * stamp, and the manual check in settings. server.hits counts feed requests, and it is how the
 * tests tell whether a check ran.
 */
package jp.pelrelin.pro.ui.settings

import android.app.DownloadManager
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelrelin.pro.CleanAppRule
import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.data.repository.AppUpdateRepositoryImpl
import jp.pelrelin.pro.ui.settings.LocalHttpServer.Companion.reply
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    /**
     * Order 0 makes CleanAppRule the outer rule, so it is applied around the compose rule.
     */
    @get:Rule(order = 0) val clean = CleanAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * These are getters rather than stored values, so app and prefs are read from the rule while a
     * test runs, after the rule has been applied.
     */
    private val app get() = clean.app
    private val prefs get() = clean.component.appPreferencesProvider.get()
    private val apkUrl = "http://127.0.0.1/app-9.9.9.apk"

    /**
     * Volatile because the server's handler reads these on its own thread while the test thread
     * changes them between checks.
     */
    @Volatile private var feedVersion = 0L
    @Volatile private var feedStatus = 200
    /**
     * Any status other than 200 is answered with an empty body. Otherwise the feed reports
     * feedVersion, version name 9.9.9 and apkUrl.
     */
    private val server = LocalHttpServer { ex ->
        if (feedStatus != 200) ex.reply(feedStatus) else ex.reply(
            200,
            """{"latestVersionCode":$feedVersion,"latestVersionName":"9.9.9","apkUrl":"$apkUrl","releaseNotes":"不具合の修正"}""".toByteArray()
        )
    }
    /**
     * Feed versions are set relative to this value: installed + 1 is newer, installed is equal and
     * installed - 1 is older.
     */
    private val installed get() = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
    private val hour = 60 * 60 * 1000L

    @Before
    fun pointTheManifestAtTheFeed() {
        // applicationInfo.metaData may be null, so a Bundle is created and attached before the
        // feed URL is stored under the repository's key.
        val appInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        (appInfo.metaData ?: Bundle().also { appInfo.metaData = it })
            .putString(AppUpdateRepositoryImpl.META_UPDATE_FEED_URL, server.url("/feed.json"))
        // With setup done, the launch skips the wizard.
        runBlocking { prefs.setSetupCompleted(true) }
    }

    /** Robolectric keeps the install permission across tests. */
    @After
    fun stopServerAndDisallowInstalls() {
        server.close()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    /**
     * Uses onAllNodes so that zero matches return false instead of failing an assertion.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The launch check runs off the main thread; give a skipped one time to show it did nothing. */
    private fun settle() = repeat(5) { Thread.sleep(50); compose.waitForIdle() }

    @Test
    fun launchShowsANewerVersionAndItsDownloadGoesToDownloadManager() {
        feedVersion = installed + 1
        // Allowing installs sends ダウンロード to DownloadManager. The manual-check test disallows them
        // and gets the settings screen instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitOnMain { shows("アップデートがあります") }
            compose.onNodeWithText("バージョン 9.9.9").assertExists()
            compose.onNodeWithText("ダウンロード").performClick()
            compose.onNodeWithText("アップデートがあります").assertDoesNotExist()
            val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
            assertEquals(1, downloads.requestCount)
            // ShadowDownloadManager keeps the last assigned id in a static counter, and with a
            // single request queued that id names it.
            val id = ReflectionHelpers.getStaticField<Long>(ShadowDownloadManager::class.java, "queueCounter")
            assertEquals(apkUrl, shadowOf(downloads.getRequest(id)).uri.toString())
            // The download provider is another app: its completion broadcast reaches only an exported receiver.
            val receiver = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
            // Masking with both export flags leaves only the export choice, which must be exactly
            // RECEIVER_EXPORTED.
            assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and (Context.RECEIVER_EXPORTED or Context.RECEIVER_NOT_EXPORTED))
        }
    }

    @Test
    fun launchChecksAtMostOncePer24Hours() {
        // With an equal version, a check that runs shows nothing on screen, so only server.hits
        // reveals whether it ran.
        feedVersion = installed
        // Waiting for the expected hits and then settling gives a skipped or extra check time to
        // happen. The exact count is asserted only after the activity has closed.
        fun launchAndCheckHits(expected: Int) {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitOnMain { server.hits.get() >= expected }
                settle()
                assertFalse(shows("アップデートがあります") || shows("最新バージョンを使用中です"))
            }
            assertEquals(expected, server.hits.get())
        }
        launchAndCheckHits(1)
        // The check stamps the time by the app's own clock; the rule is measured from that stamp.
        val checkedAt = runBlocking { prefs.lastUpdateCheckTimestamp.first() }
        // Relaunching right after the check leaves hits at 1.
        launchAndCheckHits(1)
        // With hour = 3,600,000 ms, a stamp 23 hours back still skips the launch check. A stamp 25
        // hours back fetches again, so hits become 2.
        runBlocking { prefs.setLastUpdateCheckTimestamp(checkedAt - 23 * hour) }
        launchAndCheckHits(1)
        runBlocking { prefs.setLastUpdateCheckTimestamp(checkedAt - 25 * hour) }
        launchAndCheckHits(2)
    }

    @Test
    fun manualCheckInSettingsReportsEqualOlderFailedAndNewer() {
        // A stamp ahead of the clock keeps the launch check from running.
        runBlocking { prefs.setLastUpdateCheckTimestamp(Long.MAX_VALUE / 2) }
        // Installs are disallowed so that ダウンロード later opens the unknown-sources setting.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("設定").performClick()
            fun check(expected: String, hits: Int) {
                compose.scrollTo("アップデートを確認").performClick()
                // Requiring the hit count as well stops an identical message still on screen from
                // an earlier check, as with the equal and older feeds, from satisfying the wait
                // before the new request is answered.
                compose.waitOnMain { server.hits.get() == hits && shows(expected) }
            }
            feedVersion = installed
            check("最新バージョンを使用中です", 1)
            feedVersion = installed - 1
            // An older feed version is reported the same way as an equal one.
            check("最新バージョンを使用中です", 2)
            feedStatus = 500
            check("チェックに失敗しました: HTTP 500", 3)
            // The status is reset first; otherwise the newer version would never be served.
            feedStatus = 200
            feedVersion = installed + 1
            check("アップデートがあります", 4)
            // Installs from this app are not allowed yet, so the download opens that setting instead.
            compose.onNodeWithText("ダウンロード").performClick()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        }
    }
}
