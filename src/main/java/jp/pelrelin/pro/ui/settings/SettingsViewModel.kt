/*
 * Backs the settings screen: each stored setting is exposed as a StateFlow, and each user change
 * is written back through the repository or a manager. Repository flows become StateFlows with
 * stateIn and WhileSubscribed(5000), so upstream collection continues for five seconds after the
 * last subscriber leaves. Repository-backed setters launch in viewModelScope and catch and log
 * every failure; the UI then updates from the repository flow rather than from local state. App
 * lock, biometric and theme changes call their managers synchronously, and the first two are
 * mirrored in local MutableStateFlows. Download progress, model presence and the setup checklist
 * are also held locally, and the checklist is filled only when refreshSetupStatus is called.
 */
package jp.pelrelin.pro.ui.settings

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import jp.pelrelin.pro.data.preferences.AppPreferences
import jp.pelrelin.pro.domain.repository.SettingsRepository
import jp.pelrelin.pro.service.AppLockManager
import jp.pelrelin.pro.service.CallRecordingService
import jp.pelrelin.pro.ui.theme.DarkModeManager
import jp.pelrelin.pro.whisper.WhisperModelManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 設定画面の ViewModel
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val whisperModelManager: WhisperModelManager,
    private val appLockManager: AppLockManager,
    private val darkModeManager: DarkModeManager,
    private val appPreferences: AppPreferences
) : ViewModel() {

    companion object {
        private const val TAG = "SettingsVM"
    }

    // 音声ソース
    val audioSource = settingsRepository.preferredAudioSource
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Whisperモデル
    val whisperModel = settingsRepository.whisperModel
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), WhisperModelManager.DEFAULT_MODEL)

    // 自動文字起こし
    val autoTranscribe = settingsRepository.autoTranscribe
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    // 録音サービス状態
    val isServiceEnabled = settingsRepository.getIsServiceEnabled()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    // 自動削除
    val autoDeleteEnabled = settingsRepository.autoDeleteEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * 90 is shown only until the stored value arrives.
     */
    val autoDeleteDays = settingsRepository.autoDeleteDays
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 90)
    /**
     * Like the other repository-backed values, this shows false until the stored value is first
     * emitted, so a toggle bound to it can briefly read off.
     */
    val compressEnabled = settingsRepository.compressEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // ダークモード・テーマ
    val themeMode = darkModeManager.themeMode
        .map { it.name.lowercase() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), darkModeManager.themeMode.value.name.lowercase())

    // 生体認証
    private val _biometricEnabled = MutableStateFlow(appLockManager.isBiometricEnabled)
    /**
     * Seeded once from appLockManager at construction and changed only by the setters in this
     * class; changes made through the manager elsewhere are not observed here.
     */
    val biometricEnabled: StateFlow<Boolean> = _biometricEnabled.asStateFlow()

    // モデルダウンロード状態
    private val _modelDownloadProgress = MutableStateFlow<Float?>(null)
    /**
     * Null means no download is running. Any non-null value is the latest progress reported by the
     * manager's callback, and downloadModel relies on this to refuse a second download.
     */
    val modelDownloadProgress: StateFlow<Float?> = _modelDownloadProgress.asStateFlow()

    /**
     * Holds false until the collector started in init reports the real result for the first
     * emitted model.
     */
    private val _isModelDownloaded = MutableStateFlow(false)
    val isModelDownloaded: StateFlow<Boolean> = _isModelDownloaded.asStateFlow()

    /**
     * Property initializers run in declaration order, so this block must stay below whisperModel
     * and _isModelDownloaded; placed above them, it would read them before they are initialized.
     */
    init {
        // 現在選択中モデルの存在確認
        checkModelDownloaded()
    }

    private fun checkModelDownloaded() {
        viewModelScope.launch {
            // This collector subscribes to whisperModel for the ViewModel's whole lifetime, so
            // WhileSubscribed never stops that upstream and whisperModel.value stays current. The
            // collection never completes and ends only when viewModelScope is cancelled.
            whisperModel.collect { model ->
                _isModelDownloaded.value = whisperModelManager.isModelDownloaded(model)
            }
        }
    }

    // ── 音声ソース ──
    fun setAudioSource(source: String) {
        // The repository flow emits the new value back to audioSource; no local state is set here,
        // so after a logged failure the UI keeps the old value.
        viewModelScope.launch {
            try {
                settingsRepository.setPreferredAudioSource(source)
                Log.i(TAG, "音声ソース変更: $source")
            } catch (e: Exception) {
                Log.e(TAG, "音声ソース変更エラー", e)
            }
        }
    }

    // ── Whisperモデル ──
    fun setWhisperModel(model: String) {
        viewModelScope.launch {
            try {
                settingsRepository.setWhisperModel(model)
                // Set right away for the new model; the collector in init writes the same result
                // again when the repository emits the change.
                _isModelDownloaded.value = whisperModelManager.isModelDownloaded(model)
                Log.i(TAG, "Whisperモデル変更: $model")
            } catch (e: Exception) {
                Log.e(TAG, "Whisperモデル変更エラー", e)
            }
        }
    }

    // ── 自動文字起こし ──
    fun setAutoTranscribe(enabled: Boolean) {
        viewModelScope.launch {
            try {
                settingsRepository.setAutoTranscribe(enabled)
                Log.i(TAG, "自動文字起こし変更: $enabled")
            } catch (e: Exception) {
                Log.e(TAG, "自動文字起こし変更エラー", e)
            }
        }
    }

    // ── 録音サービス ──
    fun setServiceEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                settingsRepository.setIsServiceEnabled(enabled)
                // The service is started or stopped only after the setting is saved; if the save
                // throws, the service is left as it was. If start or stop throws, the new setting
                // is already stored.
                if (enabled) CallRecordingService.start(context) else CallRecordingService.stop(context)
                Log.i(TAG, "録音サービス変更: $enabled")
            } catch (e: Exception) {
                Log.e(TAG, "録音サービス変更エラー", e)
            }
        }
    }

    // ── 自動削除 ──
    fun setAutoDeleteEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                settingsRepository.setAutoDeleteEnabled(enabled)
                Log.i(TAG, "自動削除変更: $enabled")
            } catch (e: Exception) {
                Log.e(TAG, "自動削除変更エラー", e)
            }
        }
    }

    /**
     * The value is passed on without a range check here, so any bounds must come from the caller
     * or the repository.
     */
    fun setAutoDeleteDays(days: Int) {
        viewModelScope.launch {
            try {
                settingsRepository.setAutoDeleteDays(days)
                Log.i(TAG, "自動削除日数変更: $days")
            } catch (e: Exception) {
                Log.e(TAG, "自動削除日数変更エラー", e)
            }
        }
    }

    fun setCompressEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                settingsRepository.setCompressEnabled(enabled)
                Log.i(TAG, "圧縮保存変更: $enabled")
            } catch (e: Exception) {
                Log.e(TAG, "圧縮保存変更エラー", e)
            }
        }
    }

    // ── アプリロック ──
    private val _appLockEnabled = MutableStateFlow(appLockManager.isLockEnabled)
    val appLockEnabled: StateFlow<Boolean> = _appLockEnabled.asStateFlow()

    /**
     * Enabling only flips the local flag and does not call appLockManager. Disabling calls
     * disableLock, then clears both the lock and biometric flags. Unlike the setters above, this
     * runs synchronously without a coroutine.
     */
    fun setAppLockEnabled(enabled: Boolean) {
        try {
            if (enabled) {
                // 有効化時は状態のみ更新する
                _appLockEnabled.value = enabled
            } else {
                appLockManager.disableLock()
                _appLockEnabled.value = false
                // The biometric toggle is cleared together with the lock. setBiometricEnabled is
                // not called here, so the manager's own biometric state depends on what
                // disableLock does.
                _biometricEnabled.value = false
            }
            Log.i(TAG, "アプリロック変更: $enabled")
        } catch (e: Exception) {
            Log.e(TAG, "アプリロック変更エラー", e)
        }
    }

    fun setBiometricEnabled(enabled: Boolean) {
        try {
            // The manager is updated first; if it throws, the local flag keeps its old value and
            // the UI does not change.
            appLockManager.setBiometricEnabled(enabled)
            _biometricEnabled.value = enabled
            Log.i(TAG, "生体認証変更: $enabled")
        } catch (e: Exception) {
            Log.e(TAG, "生体認証変更エラー", e)
        }
    }

    fun setThemeMode(mode: String) {
        try {
            // Matching ignores case, and any unknown string falls back to SYSTEM; for example
            // "Dark" gives DARK, while "auto" gives SYSTEM. Because themeMode emits lowercased
            // enum names, the value "dark" round-trips unchanged.
            val themeMode = when (mode.lowercase()) {
                "dark" -> DarkModeManager.ThemeMode.DARK
                "light" -> DarkModeManager.ThemeMode.LIGHT
                else -> DarkModeManager.ThemeMode.SYSTEM
            }
            darkModeManager.setThemeMode(themeMode)
            Log.i(TAG, "テーマモード変更: $mode")
        } catch (e: Exception) {
            Log.e(TAG, "テーマモード変更エラー", e)
        }
    }

    // ── モデルダウンロード ──
    fun downloadModel() {
        // Downloads the model that is currently selected; before the repository's first emission,
        // this is WhisperModelManager.DEFAULT_MODEL.
        val model = whisperModel.value
        if (_modelDownloadProgress.value != null) return  // 既にダウンロード中

        viewModelScope.launch {
            try {
                // Setting 0f at once both marks a download as running for the guard above and lets
                // the UI show that it has started before any callback arrives.
                _modelDownloadProgress.value = 0f
                Log.i(TAG, "モデルダウンロード開始: $model")
                val result = whisperModelManager.downloadModel(model) { progress ->
                    _modelDownloadProgress.value = progress
                }
                // A failed Result is only logged; _isModelDownloaded stays as it was.
                result.fold(
                    onSuccess = {
                        _isModelDownloaded.value = true
                        Log.i(TAG, "モデルダウンロード完了: $model")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "モデルダウンロード失敗: $model", error)
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "モデルダウンロードエラー", e)
            } finally {
                // Resets on success, failure, exception or cancellation alike, so another download
                // can be started afterwards.
                _modelDownloadProgress.value = null
            }
        }
    }

    // ── セットアップ状況 ──
    private val _setupStatus = MutableStateFlow(SetupStatusState())
    val setupStatus: StateFlow<SetupStatusState> = _setupStatus.asStateFlow()

    /**
     * Builds a one-off snapshot from the system at call time. None of these checks is observed
     * later, so the caller must call this again to pick up changes, for example after the user
     * returns from system settings.
     */
    fun refreshSetupStatus() {
        val hasRecordAudio = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        val hasReadPhoneState = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED

        val hasReadCallLog = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_CALL_LOG
        ) == PackageManager.PERMISSION_GRANTED

        val hasReadContacts = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED

        // POST_NOTIFICATIONS became a runtime permission only in API 33 (TIRAMISU), so on older
        // versions it counts as granted.
        val hasPostNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isBatteryExcluded = powerManager.isIgnoringBatteryOptimizations(context.packageName)

        val isOverlay = Settings.canDrawOverlays(context)

        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE)
                as AccessibilityManager
        // Only enabled services whose feedback type matches FEEDBACK_GENERIC are returned, so a
        // service from this package that declares a different feedback type would not count.
        val enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_GENERIC
        )
        // Matches by package name alone, so any enabled accessibility service from this app counts
        // as enabled.
        val isAccessibility = enabledServices.any {
            it.resolveInfo.serviceInfo.packageName == context.packageName
        }

        val isModel = whisperModelManager.isModelDownloaded(whisperModel.value)

        // Replacing the whole state object in one assignment means collectors never see a mix of
        // old and new checks.
        _setupStatus.value = SetupStatusState(
            hasRecordAudio = hasRecordAudio,
            hasReadPhoneState = hasReadPhoneState,
            hasReadCallLog = hasReadCallLog,
            hasReadContacts = hasReadContacts,
            hasPostNotifications = hasPostNotifications,
            isBatteryOptimizationExcluded = isBatteryExcluded,
            isOverlayPermissionGranted = isOverlay,
            isAccessibilityEnabled = isAccessibility,
            isModelDownloaded = isModel
        )
    }

    // ── セットアップウィザード ──
    fun resetSetupWizard() {
        // Only the stored setup-completed flag is set to false; no state in this ViewModel
        // changes.
        viewModelScope.launch {
            appPreferences.setSetupCompleted(false)
            Log.i(TAG, "セットアップウィザードをリセットしました")
        }
    }
}
