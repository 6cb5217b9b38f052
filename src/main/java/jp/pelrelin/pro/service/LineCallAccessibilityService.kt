package jp.pelrelin.pro.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.util.Log
import android.view.accessibility.AccessibilityEvent

/**
 * LINE通話の画面を検出するユーザー補助サービス
 *
 * LINE（jp.naver.line.android）のウィンドウ切り替え（TYPE_WINDOW_STATE_CHANGED）を監視する。
 * クラス名に "call" または "voip" を含むウィンドウ（大文字小文字は区別しない）を通話画面とみなし、
 * 通話画面が表示されたら録音開始、LINEの別のウィンドウに置き換わったら録音停止を
 * CallRecordingService に送る。
 */
class LineCallAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "LineCallAccessibility"
        const val LINE_PACKAGE = "jp.naver.line.android"
        private val CALL_SCREEN_KEYWORDS = listOf("call", "voip")
    }

    /** LINEの通話画面が表示中かどうか */
    private var isCallScreenShown = false

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        if (event.packageName?.toString() != LINE_PACKAGE) return

        val className = event.className?.toString().orEmpty()
        val isCallScreen = CALL_SCREEN_KEYWORDS.any { className.contains(it, ignoreCase = true) }
        if (isCallScreen == isCallScreenShown) return
        isCallScreenShown = isCallScreen

        val action = if (isCallScreen) {
            CallRecordingService.ACTION_START_LINE_RECORDING
        } else {
            CallRecordingService.ACTION_STOP_LINE_RECORDING
        }
        Log.i(TAG, "LINE通話画面の${if (isCallScreen) "表示" else "終了"}を検出: $className")
        startForegroundService(Intent(this, CallRecordingService::class.java).setAction(action))
    }

    override fun onInterrupt() {
    }
}
