/*
 * Holds the setup wizard's state as one value: a step index plus flags for permissions,
 * optimizations, model download and audio tests. canProceedFromCurrentStep picks the flag that
 * each step index requires, and isCurrentStepOptional reads the step's optional marker from
 * SetupStep.
 */
package jp.pelrelin.pro.ui.setup

data class SetupUiState(
    val currentStep: Int = 0,
    
    // 基本権限
    val hasRecordAudio: Boolean = false,
    val hasReadPhoneState: Boolean = false,
    val hasReadCallLog: Boolean = false,
    val hasReadContacts: Boolean = false,
    val hasPostNotifications: Boolean = false,
    
    // 最適化
    val isBatteryOptimizationExcluded: Boolean = false,
    val isOverlayPermissionGranted: Boolean = false,
    val isAccessibilityEnabled: Boolean = false,
    
    // AI モデル
    val isModelDownloaded: Boolean = false,
    val isModelDownloading: Boolean = false,
    val modelDownloadProgress: Float = 0f,
    
    // 録音テスト
    val isAudioTesting: Boolean = false,
    val audioTestResults: List<AudioTestResultUi> = emptyList()
) {
    val areAllBasicPermissionsGranted: Boolean
        get() = hasRecordAudio && hasReadPhoneState && hasReadCallLog && hasReadContacts && hasPostNotifications
        
    /**
     * Indices follow SetupStep's declaration order, and any index outside 0 to 7 never allows
     * proceeding.
     */
    val canProceedFromCurrentStep: Boolean
        get() = when (currentStep) {
            0 -> true // Welcome
            1 -> areAllBasicPermissionsGranted
            2 -> isBatteryOptimizationExcluded
            3 -> isOverlayPermissionGranted
            4 -> isAccessibilityEnabled
            5 -> isModelDownloaded
            // An empty result list gives false, so this step blocks until a test has produced
            // results.
            6 -> audioTestResults.any { it.isAvailable } // 1つのソースが成功すれば進める
            7 -> true // Completion
            else -> false
        }
        
    fun isCurrentStepOptional(): Boolean {
        // An out-of-range index finds no entry and counts as not optional.
        return SetupStep.entries.getOrNull(currentStep)?.isOptional ?: false
    }
}
