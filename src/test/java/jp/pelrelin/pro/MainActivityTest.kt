package jp.pelrelin.pro

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0) val clean = CleanAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun firstRunShowsTheSetupWizard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("通話録音アプリへようこそ").assertExists()
        }
    }

    @Test
    fun completedSetupShowsTheMainScreenWithItsFourTabs() {
        runBlocking { clean.component.appPreferencesProvider.get().setSetupCompleted(true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            for (tab in listOf("録音", "カレンダー", "連絡先", "フォルダ")) {
                compose.onNodeWithText(tab).assertExists()
            }
        }
    }
}
