/*
 * Home screen widget that shows a fixed title line plus a recording count and a latest-recording
 * summary read from the widget_prefs shared preferences. Both the system update broadcast and the
 * custom refresh broadcast, which carries widget IDs as an extra, lead to updateWidget.
 * updateWidget rebuilds the RemoteViews for one widget at a time. Tapping the title line opens
 * MainActivity.
 */
package jp.pelrelin.pro.ui.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.R

/**
 * ホーム画面ウィジェット
 * 録音数と最新の録音情報を表示
 */
class RecordingAppWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches standard widget broadcasts such as update to onUpdate, so the
        // refresh check below adds to that handling rather than replacing it.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // A refresh broadcast redraws only the IDs it carries; without EXTRA_APPWIDGET_IDS the
            // result is null and nothing is updated.
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            appWidgetIds?.forEach { widgetId ->
                updateWidget(context, appWidgetManager, widgetId)
            }
        }
    }

    companion object {
        const val ACTION_REFRESH = "jp.pelrelin.pro.WIDGET_REFRESH"

        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // シンプルなRemoteViewsを使用
            val views = RemoteViews(context.packageName, getLayoutId())
            
            // アプリを開くインテント
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            
            // ウィジェットクリックでアプリを開く
            views.setOnClickPendingIntent(android.R.id.text1, pendingIntent)
            views.setTextViewText(android.R.id.text1, "通話録音パーフェクト")
            
            // SharedPreferencesから最新情報を取得
            val prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
            // Both reads have defaults, so an empty store renders as "0件の録音 | 録音なし".
            val lastRecording = prefs.getString("last_recording_info", "録音なし")
            val totalCount = prefs.getInt("total_count", 0)
            
            views.setTextViewText(android.R.id.text2, "${totalCount}件の録音 | ${lastRecording}")
            
            // Replaces the widget's whole view with this RemoteViews, so every text and click
            // handler must be set again on each call.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun getLayoutId(): Int {
            // text1/text2 を持つ自前の2行レイアウト（標準の2行リストはRemoteViewsで展開できない）
            return R.layout.widget_recording
        }
    }
}
