/*
 * Shows a small always-on-top overlay that counts recording time, driven entirely by intents from
 * the companion helpers. show, hide and updateDuration each start the service with an action that
 * onStartCommand routes to showWidget, hideWidget or updateDuration. showWidget builds the view,
 * attaches it through WindowManager and records startTime. A Timer then reformats the elapsed time
 * once a second and posts the text to the view's thread. hideWidget cancels the timer, detaches
 * the view, drops the view references and stops the service, and onDestroy runs the same teardown.
 */
package jp.pelrelin.pro.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import java.util.Timer
import java.util.TimerTask

/**
 * 録音中のフローティングウィジェット
 * - 録音時間をリアルタイム表示
 * - 録音インジケータ
 * - 画面上に常時表示（SYSTEM_ALERT_WINDOW権限が必要）
 */
class FloatingWidgetService : Service() {

    private var windowManager: WindowManager? = null
    /**
     * A non-null floatingView marks the widget as showing; showWidget sets it together with
     * durationText, and hideWidget clears both.
     */
    private var floatingView: FrameLayout? = null
    private var durationText: TextView? = null

    /**
     * Wall-clock time when the view was attached, so the count restarts at 00:00 on every
     * successful show.
     */
    private var startTime = 0L
    /**
     * Only one Timer exists at a time: startTimer cancels any previous one, and hideWidget cancels
     * and clears it.
     */
    private var timer: Timer? = null

    companion object {
        private const val TAG = "FloatingWidget"

        private const val ACTION_SHOW = "jp.pelrelin.pro.SHOW_WIDGET"
        private const val ACTION_HIDE = "jp.pelrelin.pro.HIDE_WIDGET"
        private const val ACTION_UPDATE = "jp.pelrelin.pro.UPDATE_WIDGET"

        private const val EXTRA_IS_RECORDING = "is_recording"
        private const val EXTRA_DURATION = "duration"

        /**
         * Each helper uses startService, so the call starts the service if needed and arrives at
         * onStartCommand on the main thread.
         */
        fun show(context: Context) {
            val intent = Intent(context, FloatingWidgetService::class.java).apply {
                action = ACTION_SHOW
            }
            context.startService(intent)
        }

        fun hide(context: Context) {
            val intent = Intent(context, FloatingWidgetService::class.java).apply {
                action = ACTION_HIDE
            }
            context.startService(intent)
        }

        fun updateDuration(context: Context, durationMs: Long) {
            val intent = Intent(context, FloatingWidgetService::class.java).apply {
                action = ACTION_UPDATE
                putExtra(EXTRA_DURATION, durationMs)
            }
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null intent or an unknown action does nothing. START_NOT_STICKY means the system does not
     * recreate the service after killing it, so the widget is not restored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SHOW -> showWidget()
            ACTION_HIDE -> hideWidget()
            ACTION_UPDATE -> {
                // A missing extra reads as 0 and shows 00:00.
                val duration = intent.getLongExtra(EXTRA_DURATION, 0L)
                updateDuration(duration)
            }
        }
        return START_NOT_STICKY
    }

    private fun showWidget() {
        // Show requests while the widget is already up are ignored, so the count keeps its
        // original start.
        if (floatingView != null) return

        // SYSTEM_ALERT_WINDOW権限チェック
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "SYSTEM_ALERT_WINDOW権限がありません")
            return
        }

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // With TOP|END gravity, x is measured in pixels from the right edge and y from the top.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // タッチを透過させて他アプリを操作可能に
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            x = 16
            y = 100
        }

        // レイアウト作成
        floatingView = FrameLayout(this).apply {
            setBackgroundColor(0xDD333333.toInt())
            setPadding(24, 12, 24, 12)
        }

        // 録音時間表示
        val durationView = TextView(this).apply {
            text = "● REC 00:00"
            setTextColor(0xFFFF4444.toInt())
            textSize = 14f
        }
        durationText = durationView

        floatingView?.addView(durationView)

        try {
            windowManager?.addView(floatingView, params)
            // startTime and the timer are set only after addView succeeds, so a failed attach
            // leaves no timer running.
            startTime = System.currentTimeMillis()
            startTimer()
            Log.i(TAG, "フローティングウィジェット表示")
        } catch (e: Exception) {
            Log.e(TAG, "ウィジェット表示失敗（SYSTEM_ALERT_WINDOW権限が必要）", e)
            // Cleared so that a later show request can try again.
            floatingView = null
        }
    }

    private fun startTimer() {
        timer?.cancel()
        timer = Timer()
        // This runs on the Timer's background thread, first with no delay and then every 1000 ms.
        // The text change is posted because views may only be changed on their UI thread.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val elapsed = System.currentTimeMillis() - startTime
                // Minutes are not capped at an hour: 3,725,000 ms shows 62:05.
                val minutes = elapsed / 1000 / 60
                // Integer division drops the fractions: 65,400 ms gives 1 minute and 5 seconds,
                // shown as 01:05.
                val seconds = (elapsed / 1000) % 60

                durationText?.post {
                    durationText?.text = String.format("● REC %02d:%02d", minutes, seconds)
                }
            }
        }, 0, 1000)
    }

    /**
     * While the timer is running, its next tick replaces this text with a value computed from
     * startTime.
     */
    private fun updateDuration(durationMs: Long) {
        val minutes = durationMs / 1000 / 60
        val seconds = (durationMs / 1000) % 60
        durationText?.text = String.format("● REC %02d:%02d", minutes, seconds)
    }

    private fun hideWidget() {
        timer?.cancel()
        timer = null

        floatingView?.let {
            try {
                // A removal failure is logged and not thrown, so the references below are still
                // cleared and the service still stops.
                windowManager?.removeView(it)
            } catch (e: Exception) {
                Log.w(TAG, "ウィジェット除去失敗", e)
            }
        }
        floatingView = null
        durationText = null
        stopSelf()
        Log.i(TAG, "フローティングウィジェット非表示")
    }

    override fun onDestroy() {
        // This also covers the system destroying the service without a hide request.
        hideWidget()
        super.onDestroy()
    }
}
