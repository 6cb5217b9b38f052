/*
 * Decides when to ask the update repository for a newer build, publishes the result, a checking
 * flag, a dialog flag and a user message as state flows, and passes the chosen APK to the download
 * manager. Automatic and manual checks both run through performCheck, which shares one in-progress
 * guard, records the check time, and raises the dialog when an update is returned. Messages are
 * set only for manual checks.
 */
package jp.pelrelin.pro.ui.update

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import jp.pelrelin.pro.data.preferences.AppPreferences
import jp.pelrelin.pro.domain.model.AppUpdateInfo
import jp.pelrelin.pro.domain.repository.AppUpdateRepository
import jp.pelrelin.pro.service.ApkDownloadManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppUpdateViewModel @Inject constructor(
    private val appUpdateRepository: AppUpdateRepository,
    private val appPreferences: AppPreferences,
    private val apkDownloadManager: ApkDownloadManager
) : ViewModel() {

    companion object {
        private const val TAG = "AppUpdateViewModel"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L // 24時間
    }

    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()

    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * 自動チェック（24時間経過チェック付き）
     */
    fun checkForUpdateIfNeeded() {
        viewModelScope.launch {
            try {
                val lastCheck = appPreferences.lastUpdateCheckTimestamp.first()
                val now = System.currentTimeMillis()

                // With a last check at 10,000,000 ms and now at 50,000,000 ms, the gap of
                // 40,000,000 is under the interval, so the check is skipped.
                if (now - lastCheck < CHECK_INTERVAL_MS) {
                    Log.d(TAG, "前回のチェックから24時間経過していません。スキップします。")
                    return@launch
                }

                performCheck(isManual = false)
            } catch (e: Exception) {
                Log.e(TAG, "自動アップデートチェックに失敗しました", e)
            }
        }
    }

    /**
     * 手動チェック（間隔チェックなし）
     */
    fun checkForUpdateManually() {
        viewModelScope.launch {
            // Clears any earlier message first, so the UI does not show a stale result while the
            // new check runs.
            _errorMessage.value = null
            performCheck(isManual = true)
        }
    }

    private suspend fun performCheck(isManual: Boolean) {
        // A call made while another check is still suspended in the repository call returns here
        // without changing any state.
        if (_isChecking.value) {
            Log.d(TAG, "チェック中のため、スキップします")
            return
        }

        _isChecking.value = true
        try {
            val updateInfo = appUpdateRepository.checkForUpdate()

            // チェック時刻を更新
            appPreferences.setLastUpdateCheckTimestamp(System.currentTimeMillis())

            if (updateInfo != null) {
                _updateInfo.value = updateInfo
                _showUpdateDialog.value = true
                Log.i(TAG, "更新が利用可能: ${updateInfo.latestVersionName}")
            } else {
                // 最新版の場合
                if (isManual) {
                    _errorMessage.value = "最新バージョンを使用中です"
                }
                Log.i(TAG, "最新バージョンを使用中です")
            }
        } catch (e: Exception) {
            Log.e(TAG, "アップデートチェックに失敗しました", e)
            if (isManual) {
                _errorMessage.value = "チェックに失敗しました: ${e.message}"
            }
        } finally {
            // Runs on failure too; otherwise the guard would make every later check skip.
            _isChecking.value = false
        }
    }

    fun dismissUpdateDialog() {
        // Leaves _updateInfo set, so startDownload still works after the dialog is dismissed.
        _showUpdateDialog.value = false
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    fun startDownload() {
        // Does nothing until a check has found an update.
        val info = _updateInfo.value ?: return
        _showUpdateDialog.value = false
        apkDownloadManager.downloadAndInstall(info.apkUrl, info.latestVersionName)
    }
}
