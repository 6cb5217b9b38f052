package jp.pelrelin.pro.ui.setup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import jp.pelrelin.pro.di.appViewModel

/**
 * 初回起動時のセットアップウィザード
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupWizardScreen(
    onComplete: () -> Unit,
    viewModel: SetupWizardViewModel = appViewModel()
) {
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> viewModel.onPermissionsResult(results) }
    val batteryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.checkBatteryOptimization(context) }
    val overlayLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.checkOverlayPermission(context) }
    val accessibilityLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.checkAccessibilityService(context) }

    // 設定アプリから戻ったときに権限状態を読み直す
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshAndAutoAdvance(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    val state = uiState.value
    val steps = SetupStep.entries
    val current = steps[state.currentStep.coerceIn(0, steps.size - 1)]

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("ステップ ${state.currentStep + 1}/${steps.size}: ${current.title}") })
        },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (state.currentStep > 0) {
                    TextButton(onClick = { viewModel.previousStep() }) { Text("戻る") }
                }
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                    if (current == SetupStep.COMPLETION) {
                        Button(onClick = {
                            viewModel.completeSetup()
                            onComplete()
                        }) { Text("完了") }
                    } else {
                        if (current.isOptional && !state.canProceedFromCurrentStep) {
                            OutlinedButton(onClick = { viewModel.nextStep() }) { Text("スキップ") }
                        }
                        Button(
                            onClick = { viewModel.nextStep() },
                            enabled = state.canProceedFromCurrentStep,
                            modifier = Modifier.padding(start = 8.dp)
                        ) { Text("次へ") }
                    }
                }
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            LinearProgressIndicator(
                progress = { (state.currentStep + 1f) / steps.size },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)
            )
            AnimatedContent(targetState = state.currentStep, label = "setupStep") { step ->
                SetupWizardStepContent(
                    step,
                    uiState,
                    viewModel,
                    permissionLauncher,
                    batteryLauncher,
                    overlayLauncher,
                    accessibilityLauncher,
                    context
                )
            }
        }
    }
}
