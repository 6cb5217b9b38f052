/*
 * Holds the app-wide theme choice in a StateFlow, saves it to SharedPreferences under
 * "theme_mode", and reads it back once when the singleton is built.
 */
package jp.pelrelin.pro.ui.theme

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ダークモード状態管理
 *
 * テーマモードの取得・変更を管理する。
 * SharedPreferences に永続化し、アプリ再起動後も設定を維持する。
 */
@Singleton
class DarkModeManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    enum class ThemeMode {
        SYSTEM, LIGHT, DARK
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)

    /**
     * Must stay below prefs, because initialisers run in order and loadThemeMode reads prefs
     * during construction.
     */
    private val _themeMode = MutableStateFlow(loadThemeMode())
    val themeMode: StateFlow<ThemeMode> = _themeMode

    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        // The flow updates first, and apply() writes without waiting for the disk.
        prefs.edit().putString("theme_mode", mode.name).apply()
    }

    private fun loadThemeMode(): ThemeMode {
        val name = prefs.getString("theme_mode", null) ?: return ThemeMode.SYSTEM
        return try {
            // valueOf is case-sensitive and throws on unknown names, so a stored "dark" falls back
            // to SYSTEM.
            ThemeMode.valueOf(name)
        } catch (e: Exception) {
            ThemeMode.SYSTEM
        }
    }
}
