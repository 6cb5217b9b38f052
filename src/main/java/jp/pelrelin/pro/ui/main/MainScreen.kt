/*
 * Hosts the app's main screen: a top bar of navigation actions, a voice-recorder FAB, and a bottom
 * bar whose selection decides what fills the body. The selected tab is stored as an index into
 * BottomNavItem.items, and the body maps that item to the recordings list, calendar, contacts or
 * folder view. An update check is launched through AppUpdateViewModel when the screen enters
 * composition. AppUpdateDialog is composed after the Scaffold and shares the same view model.
 */
package jp.pelrelin.pro.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import jp.pelrelin.pro.di.appViewModel
import jp.pelrelin.pro.ui.calendar.CalendarScreen
import jp.pelrelin.pro.ui.contacts.ContactListContent
import jp.pelrelin.pro.ui.folder.FolderScreen
import jp.pelrelin.pro.ui.recordings.RecordingListContent
import jp.pelrelin.pro.ui.update.AppUpdateDialog
import jp.pelrelin.pro.ui.update.AppUpdateViewModel

/**
 * メイン画面。BottomNavItem の4タブとアップデートチェックを持つ。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onNavigateToDetail: (Long) -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToTagManagement: () -> Unit,
    onNavigateToStatistics: () -> Unit,
    onNavigateToVoiceRecorder: () -> Unit,
    updateViewModel: AppUpdateViewModel = appViewModel()
) {
    // rememberSaveable keeps the chosen tab across activity recreation; the index must stay within
    // BottomNavItem.items, because the body indexes that list directly.
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }

    // Keyed on Unit, so the check starts once each time MainScreen enters composition, not on
    // recomposition or on tab changes.
    LaunchedEffect(Unit) {
        updateViewModel.checkForUpdateIfNeeded()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("通話録音") },
                actions = {
                    IconButton(onClick = onNavigateToTagManagement) {
                        Icon(Icons.Filled.LocalOffer, contentDescription = "タグ管理")
                    }
                    IconButton(onClick = onNavigateToStatistics) {
                        Icon(Icons.Filled.BarChart, contentDescription = "統計")
                    }
                    IconButton(onClick = onNavigateToSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = "設定")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNavigateToVoiceRecorder) {
                Icon(Icons.Filled.Mic, contentDescription = "ボイスレコーダー")
            }
        },
        bottomBar = {
            NavigationBar {
                // The tab position in BottomNavItem.items is both the selection index and the
                // lookup used by the body, so the bar and the content always agree.
                BottomNavItem.items.forEachIndexed { index, item ->
                    val selected = index == selectedIndex
                    NavigationBarItem(
                        selected = selected,
                        onClick = { selectedIndex = index },
                        icon = {
                            Icon(if (selected) item.selectedIcon else item.icon, contentDescription = null)
                        },
                        label = { Text(item.label) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The index is turned back into an item, so with selectedIndex 1 the second element of
            // BottomNavItem.items is matched against the branches below.
            when (BottomNavItem.items[selectedIndex]) {
                BottomNavItem.Recordings -> RecordingListContent(onNavigateToDetail = onNavigateToDetail)
                // onBack = null marks these screens as tabs; for FolderScreen this hides the back
                // button.
                BottomNavItem.Calendar -> CalendarScreen(onBack = null, onNavigateToDetail = onNavigateToDetail)
                BottomNavItem.Contacts -> ContactListContent(onNavigateToDetail = onNavigateToDetail)
                BottomNavItem.Folders -> FolderScreen(onBack = null, onFolderSelected = {})
            }
        }
    }

    // Placed outside the Scaffold so it is not laid out inside the tab body; it uses the same
    // updateViewModel that runs the check above.
    AppUpdateDialog(updateViewModel)
}
