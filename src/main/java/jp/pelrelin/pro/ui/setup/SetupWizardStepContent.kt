/*
 * Renders one setup wizard step, chosen by an integer index, inside a vertically scrolling,
 * left-aligned column. Each step receives the shared SetupUiState and an action lambda. The lambda
 * either starts a permission request or a system screen through a launcher supplied by the caller,
 * or calls a ViewModel method for the model download and the audio test. Results of those launches
 * return to the caller's launcher callbacks; this function only starts them. The three settings
 * helpers build an intent scoped to this package, and turn a launch failure into a log entry and a
 * long toast.
 */
package jp.pelrelin.pro.ui.setup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// -------------------------------------------------------------------------
// ウィザード各ステップの表示
// -------------------------------------------------------------------------
@Composable
internal fun AnimatedContentScope.SetupWizardStepContent(
    step: Int,
    uiState: State<SetupUiState>,
    viewModel: SetupWizardViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    batteryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    overlayLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    accessibilityLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    // Scroll is applied before padding, so the 24 dp horizontal inset sits inside the scrolling
    // area.
    Column(  // 縦にスクロールさせる
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start  // 左寄せ
    ) {
        // Steps 0 through 7 each map to one screen; any other index leaves the column empty.
        when (step) {
            0 -> WelcomeStep()
            1 -> {
                // Keyed on the launcher, so the callback keeps its identity across recompositions
                // and is rebuilt only when a new launcher arrives.
                val requestPermissions = remember(permissionLauncher) {
                    {
                        val permissions = mutableListOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.READ_CONTACTS
                        )
                        // POST_NOTIFICATIONS is a runtime permission only from Android 13
                        // (TIRAMISU), so the request has five entries there and four on older
                        // versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        permissionLauncher.launch(permissions.toTypedArray())
                    }
                }
                PermissionsStep(uiState = uiState.value, onRequestPermissionsAction = requestPermissions)
            }
            2 -> {
                // Reading uiState.value during composition subscribes this step, so it recomposes
                // when the flag changes.
                val isBatteryExcluded = uiState.value.isBatteryOptimizationExcluded
                val batteryActionRequest = remember(context, batteryLauncher) { { openBatterySettings(context, batteryLauncher) } }
                BatteryStep(isExcluded = isBatteryExcluded, onOptimizeAction = batteryActionRequest)
            }
            3 -> {
                val isOverlayGranted = uiState.value.isOverlayPermissionGranted
                val overlayActionRequest = remember(context, overlayLauncher) { { openOverlaySettings(context, overlayLauncher) } }
                OverlayStep(isGranted = isOverlayGranted, onApplyAction = overlayActionRequest)
            }
            4 -> {
                val isAccessibilityGranted = uiState.value.isAccessibilityEnabled
                val appDetailsActionRequest = remember(context, accessibilityLauncher) { { openAppDetailsSettings(context, accessibilityLauncher) } }
                // The accessibility list is system-wide, so no package URI is attached. It shares
                // accessibilityLauncher with the app-details action, so both return to the same
                // result callback.
                val accessibilitySettingsRequest = remember(accessibilityLauncher) { { accessibilityLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) } }
                AccessibilityStep(
                    isEnabled = isAccessibilityGranted,
                    onAppDetailsAction = appDetailsActionRequest,
                    onAccessibilitySettingsAction = accessibilitySettingsRequest
                )
            }
            5 -> {
                // The lambda returns nothing to this screen; WhisperModelStep receives the whole
                // uiState instead.
                val downloadRequest = remember(viewModel) { { viewModel.downloadWhisperModel() } }
                WhisperModelStep(uiState = uiState.value, onDownloadAction = downloadRequest)
            }
            6 -> {
                val testRequest = remember(viewModel) { { viewModel.runAudioTest() } }
                AudioTestStep(uiState = uiState.value, onRunAudioTestAction = testRequest)
            }
            7 -> CompletionStep(uiState = uiState.value)
        }
    }
}

/**
 * Targets this app through a URI made of "package:" followed by context.packageName, so the system
 * request concerns this app only.
 */
private fun openBatterySettings(context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    try {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        launcher.launch(intent)
    } catch (e: Exception) {
        // launch throws when no activity can handle the intent. The failure is logged, and the
        // toast points the user to the Skip button so that setup can continue.
        Log.w("SetupWizard", "バッテリー最適化設定の起動に失敗", e)
        Toast.makeText(context, "設定画面を開けませんでした。「スキップ」をタップして先に進めます。", Toast.LENGTH_LONG).show()
    }
}

/**
 * Some devices have no activity for this request either, so it is caught the same way.
 */
private fun openOverlaySettings(context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    try {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        launcher.launch(intent)
    } catch (e: Exception) {
        Log.w("SetupWizard", "オーバーレイ設定の起動に失敗", e)
        Toast.makeText(context, "設定画面を開けませんでした。「スキップ」をタップして先に進めます。", Toast.LENGTH_LONG).show()
    }
}

/**
 * Opens this app's info page. On failure, the toast points the user to manual navigation in device
 * settings rather than to Skip.
 */
private fun openAppDetailsSettings(context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    try {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        launcher.launch(intent)
    } catch (e: Exception) {
        Log.w("SetupWizard", "アプリ情報画面の起動に失敗", e)
        Toast.makeText(context, "設定画面を開けませんでした。端末の設定→アプリから手動で開いてください。", Toast.LENGTH_LONG).show()
    }
}
