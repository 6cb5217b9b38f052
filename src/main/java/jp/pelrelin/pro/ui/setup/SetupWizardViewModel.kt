/*
 * Runs a multi-step setup wizard by keeping one SetupUiState in a StateFlow that the UI observes
 * and that every public method changes through copy. On creation it reads the permission, battery,
 * overlay, accessibility and model status from the system and WhisperModelManager, then jumps to
 * the first step whose check is still false. Callers report new results through the refresh,
 * check, download and test methods, and most of these then schedule a delayed auto-advance.
 * Finishing or resetting only toggles the setup-completed flag in AppPreferences.
 */
package jp.pelrelin.pro.ui.setup

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import jp.pelrelin.pro.data.preferences.AppPreferences
import jp.pelrelin.pro.service.AudioTestManager
import jp.pelrelin.pro.whisper.WhisperModelManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class SetupWizardViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appPreferences: AppPreferences,
    private val audioTestManager: AudioTestManager,
    private val whisperModelManager: WhisperModelManager
) : ViewModel() {

    /**
     * All writes go through update, which applies each change atomically against the latest value.
     * This keeps download progress, audio-test results and step changes from different coroutines
     * from overwriting each other's fields.
     */
    private val _uiState = MutableStateFlow(SetupUiState())
    val uiState: StateFlow<SetupUiState> = _uiState.asStateFlow()

    init {
        // The order matters: skipToFirstIncompleteStep reads the flags set by the two calls before
        // it, so moving it earlier would run the step checks on the default state.
        refreshPermissionStates(context)
        checkWhisperModel()
        skipToFirstIncompleteStep()
    }

    /**
     * 完了済みステップをスキップして、最初の未完了ステップに自動移動
     */
    private fun skipToFirstIncompleteStep() {
        val state = _uiState.value
        var targetStep = 1 // ステップ0はスキップしない

        // 各ステップの完了チェック
        // step1: 基本権限
        // step2: バッテリー最適化除外
        // step3: オーバーレイ権限
        // step4: アクセシビリティ
        // step5: Whisperモデル
        // step6: 録音テスト（使用可能な音源が1つ以上）
        val completionChecks = listOf(
            state.areAllBasicPermissionsGranted, // step1
            state.isBatteryOptimizationExcluded,  // step2
            state.isOverlayPermissionGranted,     // step3
            state.isAccessibilityEnabled,         // step4
            state.isModelDownloaded,              // step5
            state.audioTestResults.any { it.isAvailable } // step6
        )

        // 最初の未完了ステップを見つける
        for (i in 1 until SetupStep.entries.size - 1) { // 最後のステップ以外
            val index = i - 1 // completionChecksのインデックス
            // Example, assuming enough SetupStep entries: basic permissions and battery exclusion
            // are granted but the overlay permission is not. At i=1 and i=2 the checks pass, so
            // targetStep becomes 2 and then 3. At i=3 the check fails and targetStep stays 3. Once
            // i-1 runs past the six checks, the bounds test fails and that step is treated as
            // incomplete.
            if (index < completionChecks.size && completionChecks[index]) {
                targetStep = i + 1 // 完了済みなので次へ
            } else {
                // 未完了ステップが見つかった
                targetStep = i
                break
            }
        }

        // ステップを更新（1より先へ進む場合、または基本権限が揃っている場合のみ）
        if (targetStep > 1 || state.areAllBasicPermissionsGranted) {
            // When step 1 is still the first incomplete step, currentStep is not written, so the
            // state keeps whatever step it already holds.
            _uiState.update { it.copy(currentStep = targetStep) }
        }
    }

    /**
     * 現在のステップが完了した場合、1秒後に次へ自動遷移
     */
    private fun autoAdvanceIfCompleted() {
        // The state is sampled when the coroutine starts and again after the one-second delay. The
        // wizard advances only if the step is unchanged and can still proceed. A user who
        // navigated away or lost a grant in the meantime is not moved. A second pending check for
        // the same step does nothing once the first one has advanced.
        viewModelScope.launch {
            val currentState = _uiState.value
            val currentStepIndex = currentState.currentStep

            // ステップ1-6のみ自動遷移対象
            if (currentStepIndex in 1..6) {
                // Step 0 and any step above 6 are never advanced automatically.
                val isCurrentStepCompleted = currentState.canProceedFromCurrentStep

                if (isCurrentStepCompleted) {
                    // 1秒待ってから次へ
                    delay(1000)
                    // 遅延後に再チェック（状態が変わっていないか）
                    val stateAfterDelay = _uiState.value
                    if (stateAfterDelay.currentStep == currentStepIndex &&
                        stateAfterDelay.canProceedFromCurrentStep) {
                        nextStep()
                    }
                }
            }
        }
    }

    /**
     * 権限状態を更新して自動遷移チェック
     */
    fun refreshAndAutoAdvance(context: Context) {
        // The refresh runs first so that autoAdvanceIfCompleted samples the freshly read flags.
        refreshPermissionStates(context)
        autoAdvanceIfCompleted()
    }

    /**
     * 全権限状態を更新
     */
    fun refreshPermissionStates(context: Context) {
        // Re-reads every system-backed flag in one update, including battery, overlay and
        // accessibility. It leaves the model and audio-test fields unchanged.
        _uiState.update { state ->
            state.copy(
                hasRecordAudio = hasPermission(context, Manifest.permission.RECORD_AUDIO),
                hasReadPhoneState = hasPermission(context, Manifest.permission.READ_PHONE_STATE),
                hasReadCallLog = hasPermission(context, Manifest.permission.READ_CALL_LOG),
                hasReadContacts = hasPermission(context, Manifest.permission.READ_CONTACTS),
                hasPostNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    true // Android 12以下は権限不要
                },
                isBatteryOptimizationExcluded = isBatteryOptimizationExcluded(context),
                isOverlayPermissionGranted = Settings.canDrawOverlays(context),
                isAccessibilityEnabled = isAccessibilityServiceEnabled(context)
            )
        }
    }

    /**
     * 権限リクエスト結果を処理
     */
    fun onPermissionsResult(results: Map<String, Boolean>) {
        // A permission missing from the results map keeps its previous value rather than becoming
        // false. For example, a map holding only RECORD_AUDIO leaves the other flags as they were.
        // Only an explicit false in the map clears a flag.
        _uiState.update { state ->
            val newHasRecordAudio = results[Manifest.permission.RECORD_AUDIO] ?: state.hasRecordAudio
            val newHasReadPhoneState = results[Manifest.permission.READ_PHONE_STATE] ?: state.hasReadPhoneState
            val newHasReadCallLog = results[Manifest.permission.READ_CALL_LOG] ?: state.hasReadCallLog
            val newHasReadContacts = results[Manifest.permission.READ_CONTACTS] ?: state.hasReadContacts
            // Below API 33 the flag is forced true regardless of the map, the same as in
            // refreshPermissionStates.
            val newHasPostNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                results[Manifest.permission.POST_NOTIFICATIONS] ?: state.hasPostNotifications
            } else true

            state.copy(
                hasRecordAudio = newHasRecordAudio,
                hasReadPhoneState = newHasReadPhoneState,
                hasReadCallLog = newHasReadCallLog,
                hasReadContacts = newHasReadContacts,
                hasPostNotifications = newHasPostNotifications
            )
        }
        // 自動遷移チェック
        autoAdvanceIfCompleted()
    }

    /**
     * バッテリー最適化除外状態を更新
     */
    fun checkBatteryOptimization(context: Context) {
        // Like checkOverlayPermission and checkAccessibilityService, this re-reads only its own
        // flag from the system, leaves the other flags as last read, and then schedules the
        // auto-advance.
        _uiState.update { it.copy(isBatteryOptimizationExcluded = isBatteryOptimizationExcluded(context)) }
        autoAdvanceIfCompleted()
    }

    /**
     * オーバーレイ権限状態を更新
     */
    fun checkOverlayPermission(context: Context) {
        _uiState.update { it.copy(isOverlayPermissionGranted = Settings.canDrawOverlays(context)) }
        autoAdvanceIfCompleted()
    }

    /**
     * アクセシビリティサービス状態を更新
     */
    fun checkAccessibilityService(context: Context) {
        _uiState.update { it.copy(isAccessibilityEnabled = isAccessibilityServiceEnabled(context)) }
        autoAdvanceIfCompleted()
    }

    /**
     * Whisperモデルのダウンロード状態を確認
     */
    private fun checkWhisperModel() {
        // Runs synchronously during init. Only DEFAULT_MODEL is checked, so the model step counts
        // as done only when that particular model is present.
        val isDownloaded = whisperModelManager.isModelDownloaded(WhisperModelManager.DEFAULT_MODEL)
        _uiState.update { it.copy(isModelDownloaded = isDownloaded) }
    }

    /**
     * Whisperモデルをダウンロード
     */
    fun downloadWhisperModel() {
        viewModelScope.launch {
            // Progress is reset to 0 before each attempt, so the last value from an earlier failed
            // attempt is not shown at the start.
            _uiState.update { it.copy(isModelDownloading = true, modelDownloadProgress = 0f) }

            try {
                // Each value the callback reports is written straight into the state; its range is
                // whatever WhisperModelManager passes.
                val result = whisperModelManager.downloadModel(WhisperModelManager.DEFAULT_MODEL) { progress ->
                    _uiState.update { it.copy(modelDownloadProgress = progress) }
                }

                // On failure only the downloading flag is cleared. isModelDownloaded stays false
                // and modelDownloadProgress keeps its last value.
                if (result.isSuccess) {
                    _uiState.update {
                        it.copy(
                            isModelDownloaded = true,
                            isModelDownloading = false
                        )
                    }
                    // 自動遷移チェック
                    autoAdvanceIfCompleted()
                } else {
                    _uiState.update { it.copy(isModelDownloading = false) }
                }
            } catch (e: Exception) {
                // A thrown exception is handled like a failed Result: only the downloading flag is
                // cleared.
                _uiState.update { it.copy(isModelDownloading = false) }
            }
        }
    }

    /**
     * 音声ソーステストを実行
     */
    fun runAudioTest() {
        viewModelScope.launch {
            _uiState.update { it.copy(isAudioTesting = true) }

            try {
                val results = audioTestManager.testAllSources()
                val uiResults = results.map { result ->
                    AudioTestResultUi(
                        sourceName = result.sourceName,
                        isAvailable = result.isAvailable,
                        averageAmplitude = result.averageAmplitude,
                        peakAmplitude = result.peakAmplitude,
                        errorMessage = result.errorMessage
                    )
                }

                // 最も感度の高い音源を自動選択
                val bestSource = results
                    .filter { it.isAvailable }
                    .maxByOrNull { it.peakAmplitude }

                // Among available sources the one with the highest peakAmplitude is kept. On a
                // tie, maxByOrNull keeps the first in list order. For example, peaks of 1200 and
                // 3400 pick the second source. When no source is available, the stored preference
                // is left unchanged.
                if (bestSource != null) {
                    appPreferences.setPreferredAudioSource(bestSource.sourceName)
                }

                // isAudioTesting is cleared only after the preference write returns, and the new
                // list replaces the previous results entirely.
                _uiState.update {
                    it.copy(
                        isAudioTesting = false,
                        audioTestResults = uiResults
                    )
                }
                // 自動遷移チェック
                autoAdvanceIfCompleted()
            } catch (e: Exception) {
                // On an exception the earlier audioTestResults are kept, so a previous successful
                // test still satisfies the step 6 check.
                _uiState.update { it.copy(isAudioTesting = false) }
            }
        }
    }

    // ── ナビゲーション ──

    fun nextStep() {
        // Clamped to the last index of SetupStep.entries, so calling nextStep on the final step
        // leaves it there.
        _uiState.update { state ->
            val nextStep = (state.currentStep + 1).coerceAtMost(SetupStep.entries.size - 1)
            state.copy(currentStep = nextStep)
        }
    }

    fun previousStep() {
        // Clamped at 0, so calling previousStep on the first step does nothing.
        _uiState.update { state ->
            state.copy(currentStep = (state.currentStep - 1).coerceAtLeast(0))
        }
    }

    /**
     * セットアップ完了
     */
    fun completeSetup() {
        viewModelScope.launch {
            // Only persists the flag; currentStep and the rest of the UI state are not touched.
            appPreferences.setSetupCompleted(true)
        }
    }

    /**
     * セットアップをリセット
     */
    fun resetSetup() {
        // Clears the persisted flag without changing the step or any permission state.
        viewModelScope.launch {
            appPreferences.setSetupCompleted(false)
        }
    }

    /**
     * 各ステップの完了状態を取得
     */
    fun getStepCompletionMap(): Map<String, Boolean> {
        val state = _uiState.value
        // Uses the same six checks, in the same order, as completionChecks in
        // skipToFirstIncompleteStep. mapOf keeps insertion order, so iterating yields steps 1 to 6
        // in sequence. Changing one step's criterion means updating both lists.
        return mapOf(
            "基本権限" to state.areAllBasicPermissionsGranted,
            "バッテリー最適化除外" to state.isBatteryOptimizationExcluded,
            "オーバーレイ表示" to state.isOverlayPermissionGranted,
            "LINE通話検出" to state.isAccessibilityEnabled,
            "音声認識モデル" to state.isModelDownloaded,
            "録音テスト" to state.audioTestResults.any { it.isAvailable }
        )
    }

    // ── Helper Functions ──

    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun isBatteryOptimizationExcluded(context: Context): Boolean {
        // Asks the system on every call whether this app's package is exempt from battery
        // optimizations.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Only services reported for FEEDBACK_GENERIC are listed. Any enabled one from this app's
        // package counts as a match, so a service of this app registered with a different feedback
        // type is not detected.
        val enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_GENERIC
        )
        return enabledServices.any { service ->
            service.resolveInfo.serviceInfo.packageName == context.packageName
        }
    }
}
