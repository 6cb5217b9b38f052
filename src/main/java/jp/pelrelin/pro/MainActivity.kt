/*
 * Single entry screen of the app. onCreate takes the shared component from the application. It
 * then starts a coroutine that launches the recording service and prunes old recordings when those
 * preferences are on, and composes either the setup wizard or the navigation graph. A recording id
 * from the launching intent or from a later onNewIntent is kept in pendingRecordingId. Once the
 * graph is shown, a LaunchedEffect navigates to that recording's detail screen and clears the id.
 */
package jp.pelrelin.pro

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import jp.pelrelin.pro.service.CallRecordingService
import jp.pelrelin.pro.ui.navigation.AppNavigation
import jp.pelrelin.pro.ui.navigation.AppRoutes
import jp.pelrelin.pro.ui.setup.SetupWizardScreen
import jp.pelrelin.pro.ui.theme.CallRecorderTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 唯一のアクティビティ。初回はセットアップウィザード、完了後はナビゲーショングラフを表示する。
 * 通知から渡される "recording_id" があれば、その録音の詳細を開く。
 */
class MainActivity : ComponentActivity() {

    /**
     * The same key is read back by recordingIdOf, so intents that open a recording must put their
     * id under it.
     */
    companion object {
        const val EXTRA_RECORDING_ID = "recording_id"
    }

    /**
     * This is Compose state, so a value set in onNewIntent recomposes and restarts the
     * LaunchedEffect keyed on it. Clearing it to null after navigating lets the same id arrive
     * again later and still trigger navigation.
     */
    private var pendingRecordingId by mutableStateOf<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The component is created in the application's onCreate, which runs before any activity,
        // so it is already set here.
        val component = (application as CallRecorderApp).component
        val preferences = component.appPreferencesProvider.get()
        pendingRecordingId = recordingIdOf(intent)

        // first() takes each preference's current value once, so these checks run per activity
        // creation, not on later preference changes.
        lifecycleScope.launch {
            if (preferences.isServiceEnabled.first()) {
                CallRecordingService.start(this@MainActivity)
            }
            // The retention days are read only when auto-delete is on.
            if (preferences.autoDeleteEnabled.first()) {
                component.storageManagerProvider.get().deleteOldRecordings(preferences.autoDeleteDays.first())
            }
        }

        setContent {
            // collectAsState without an initial value needs a StateFlow, so the theme starts from
            // the manager's current mode and follows later changes.
            val themeMode by component.darkModeManagerProvider.get().themeMode.collectAsState()
            CallRecorderTheme(themeMode) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Read once per launch: a reset in settings brings the wizard back on the next launch.
                    val setupCompleted by produceState<Boolean?>(initialValue = null) {
                        // Until this read finishes the value is null, which matches neither branch
                        // below, so the surface stays empty instead of showing the wizard briefly.
                        value = preferences.setupCompleted.first()
                    }
                    // The wizard's onComplete sets this so the graph appears at once without
                    // rereading the preference; plain remember does not survive the activity being
                    // recreated.
                    var setupFinishedNow by remember { mutableStateOf(false) }
                    when {
                        setupCompleted == true || setupFinishedNow -> {
                            val navController = rememberNavController()
                            AppNavigation(navController = navController)
                            // This effect runs only while the graph is composed, so an id that
                            // arrives during setup waits until the wizard completes.
                            LaunchedEffect(pendingRecordingId) {
                                pendingRecordingId?.let { id ->
                                    navController.navigate(AppRoutes.recordingDetail(id))
                                    pendingRecordingId = null
                                }
                            }
                        }
                        setupCompleted == false -> SetupWizardScreen(onComplete = { setupFinishedNow = true })
                    }
                }
            }
        }
    }

    /**
     * Only a valid id replaces the pending one; an intent without the extra leaves any unhandled
     * id in place.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        recordingIdOf(intent)?.let { pendingRecordingId = it }
    }

    /**
     * getLongExtra returns -1 when the extra is absent, and takeIf keeps only positive ids: 42
     * gives 42, while a missing extra, 0 or -5 give null.
     */
    private fun recordingIdOf(intent: Intent?): Long? =
        intent?.getLongExtra(EXTRA_RECORDING_ID, -1L)?.takeIf { it > 0 }
}
