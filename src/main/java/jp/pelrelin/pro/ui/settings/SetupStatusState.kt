/*
 * Setup check flags, grouped into progress steps where the five basic permissions count as one.
 */
package jp.pelrelin.pro.ui.settings

data class SetupStatusState(
    val hasRecordAudio: Boolean = false,
    val hasReadPhoneState: Boolean = false,
    val hasReadCallLog: Boolean = false,
    val hasReadContacts: Boolean = false,
    val hasPostNotifications: Boolean = false,
    val isBatteryOptimizationExcluded: Boolean = false,
    val isOverlayPermissionGranted: Boolean = false,
    val isAccessibilityEnabled: Boolean = false,
    val isModelDownloaded: Boolean = false
) {
    val areAllBasicPermissionsGranted: Boolean
        get() = hasRecordAudio && hasReadPhoneState && hasReadCallLog && hasReadContacts && hasPostNotifications

    /**
     * Counts steps, not permissions: if every permission except notifications is granted and the
     * model is downloaded, the count is 1.
     */
    val completedCount: Int
        get() = listOf(
            areAllBasicPermissionsGranted,
            isBatteryOptimizationExcluded,
            isOverlayPermissionGranted,
            isAccessibilityEnabled,
            isModelDownloaded
        ).count { it }

    /**
     * Fixed value that must match the five entries in completedCount.
     */
    val totalCount: Int
        get() = 5
}
