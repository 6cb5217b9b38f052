/*
 * Starts the recording service after the device boots, but only if the stored setting enables it.
 * The setting is read in a coroutine on the IO dispatcher. goAsync keeps the broadcast pending
 * until finish is called in the finally block, whether the read succeeds, fails or finds the
 * service disabled.
 */
package jp.pelrelin.pro.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import jp.pelrelin.pro.data.preferences.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 端末再起動時にサービスを自動起動するレシーバー。
 */
class BootReceiver : BroadcastReceiver() {
  companion object {
    private const val TAG = "BootReceiver"
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
      Log.i(TAG, "端末起動を検出しました。サービス有効設定を確認します。")
      // Without this, the broadcast could count as handled as soon as onReceive returns, before
      // the coroutine has read the setting.
      val pendingResult = goAsync()
      CoroutineScope(Dispatchers.IO).launch {
        try {
          val preferences = AppPreferences(context)
          // first takes the flow's current value and stops collecting it.
          val enabled = preferences.isServiceEnabled.first()
          if (enabled) {
            Log.i(TAG, "録音サービスが有効です。サービスを開始します。")
            CallRecordingService.start(context)
          } else {
            Log.i(TAG, "録音サービスが無効に設定されています。サービスを開始しません。")
          }
        } catch (e: Exception) {
          Log.e(TAG, "通話録音サービスの起動処理に失敗しました", e)
        } finally {
          pendingResult.finish()
        }
      }
    }
  }
}
