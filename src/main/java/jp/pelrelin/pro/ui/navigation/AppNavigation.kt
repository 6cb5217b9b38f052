/*
 * Builds the app's one navigation graph: a NavHost that starts on "main" and maps each string
 * route to a single screen composable. Screens get no controller. Each gets callbacks that either
 * navigate to push a route or popBackStack to go back, so every move between screens is wired
 * here. Two routes carry a Long recording id in the path, which is read back from the back stack
 * entry before the screen is built. The controller is remembered by default, or a caller can pass
 * one in.
 */
package jp.pelrelin.pro.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import jp.pelrelin.pro.ui.calendar.CalendarScreen
import jp.pelrelin.pro.ui.detail.RecordingDetailScreen
import jp.pelrelin.pro.ui.dictionary.DictionaryScreen
import jp.pelrelin.pro.ui.editor.TranscriptionEditorScreen
import jp.pelrelin.pro.ui.folder.FolderScreen
import jp.pelrelin.pro.ui.main.MainScreen
import jp.pelrelin.pro.ui.numberfilter.NumberFilterScreen
import jp.pelrelin.pro.ui.settings.SettingsScreen
import jp.pelrelin.pro.ui.setup.SetupWizardScreen
import jp.pelrelin.pro.ui.statistics.StatisticsScreen
import jp.pelrelin.pro.ui.tags.TagManagementScreen
import jp.pelrelin.pro.ui.voicerecorder.VoiceRecorderScreen

/**
 * アプリのナビゲーショングラフ
 */
@Composable
fun AppNavigation(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
) {
    // "main" is the first back stack entry, so repeated back presses from any screen pushed below
    // end there. Every string passed to navigate must match a route declared in this block,
    // because navigate throws for a route the graph does not contain.
    NavHost(
        navController = navController,
        startDestination = "main",
        modifier = modifier,
    ) {
        composable("main") {
            // Main is the hub for detail, settings, tags, statistics and the voice recorder.
            // Statistics can also be opened from settings, and each navigate call pushes a new
            // entry even if that screen is already on the stack.
            MainScreen(
                onNavigateToDetail = { recordingId ->
                    navController.navigate(AppRoutes.recordingDetail(recordingId))
                },
                onNavigateToSettings = {
                    navController.navigate("settings")
                },
                onNavigateToTagManagement = {
                    navController.navigate("tags")
                },
                onNavigateToStatistics = {
                    navController.navigate("statistics")
                },
                onNavigateToVoiceRecorder = {
                    navController.navigate("voice_recorder")
                },
            )
        }

        // The placeholder is typed as LongType, so a route such as "recording/42" gives the Long
        // 42. If the entry has no arguments bundle, return@composable leaves this destination
        // empty instead of building a screen without an id.
        composable(
            route = "recording/{recordingId}",
            arguments = listOf(
                navArgument("recordingId") { type = NavType.LongType },
            ),
        ) { backStackEntry ->
            val recordingId = backStackEntry.arguments?.getLong("recordingId") ?: return@composable
            // The editor is opened from detail, so popping the editor returns to this detail
            // entry.
            RecordingDetailScreen(
                recordingId = recordingId,
                onBack = { navController.popBackStack() },
                onNavigateToEditor = { id ->
                    navController.navigate(AppRoutes.editor(id))
                },
            )
        }

        composable("settings") {
            // Settings is the only entry point for the dictionary, number filter, folders,
            // calendar and setup routes.
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onNavigateToDictionary = {
                    navController.navigate("dictionary")
                },
                onNavigateToNumberFilter = {
                    navController.navigate("number_filter")
                },
                onNavigateToFolderManagement = {
                    navController.navigate("folders")
                },
                onNavigateToCalendar = {
                    navController.navigate("calendar")
                },
                onNavigateToStatistics = {
                    navController.navigate("statistics")
                },
                onNavigateToSetupWizard = {
                    navController.navigate("setup")
                },
            )
        }

        composable("setup") {
            // Finishing setup pops the wizard, which returns to the entry that pushed it (settings
            // in this graph).
            SetupWizardScreen(
                onComplete = { navController.popBackStack() },
            )
        }

        composable("tags") {
            TagManagementScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("calendar") {
            // The calendar pushes the same detail route that main uses, so back from that detail
            // returns to the calendar.
            CalendarScreen(
                onBack = { navController.popBackStack() },
                onNavigateToDetail = { recordingId ->
                    navController.navigate(AppRoutes.recordingDetail(recordingId))
                },
            )
        }

        composable("statistics") {
            StatisticsScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("folders") {
            FolderScreen(
                onBack = { navController.popBackStack() },
                onFolderSelected = { },
            )
        }

        // The id is parsed the same way as on the detail route, and this route is reached only
        // through AppRoutes.editor.
        composable(
            route = "editor/{recordingId}",
            arguments = listOf(
                navArgument("recordingId") { type = NavType.LongType },
            ),
        ) { backStackEntry ->
            val recordingId = backStackEntry.arguments?.getLong("recordingId") ?: return@composable
            TranscriptionEditorScreen(
                recordingId = recordingId,
                onBack = { navController.popBackStack() },
            )
        }

        composable("dictionary") {
            DictionaryScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("number_filter") {
            NumberFilterScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("voice_recorder") {
            // The voice recorder is pushed only from main, so onBack returns there.
            VoiceRecorderScreen(
                onBack = { navController.popBackStack() },
            )
        }
    }
}
