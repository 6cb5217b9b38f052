/*
 * Posts a notification when a recording finishes and again when its transcription is ready, both
 * on one channel created when the singleton is built. Each notification opens MainActivity with
 * the recording id as an extra. Both use the same notification id, derived from the recording id,
 * so the transcription notice replaces the recording notice for that recording.
 */
package jp.pelrelin.pro.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.R

/**
 * 通知ヘルパー
 * - 録音完了通知
 * - 文字起こし完了通知
 */
@Singleton
class NotificationHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        /**
         * Both kinds of notification post to this channel, so the user's settings for it apply to
         * both.
         */
        const val CHANNEL_TRANSCRIPTION = "transcription_complete"
        /**
         * Added to the recording id to form the notification id: recording 7 posts as 3007.
         */
        private const val NOTIFICATION_ID_BASE = 3000
    }

    init {
        // Creating a channel that already exists does not reset the importance the user set for
        // it.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_TRANSCRIPTION,
            "文字起こし完了",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "録音の文字起こしが完了した時に通知します"
        }

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 文字起こし完了通知を表示
     */
    @SuppressLint("MissingPermission")
    fun showTranscriptionComplete(
        recordingId: Long,
        contactName: String?,
        transcriptionPreview: String?,
        durationMs: Long
    ) {
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("recording_id", recordingId)
            // NEW_TASK is needed because the start does not come from an activity. CLEAR_TOP
            // brings an existing MainActivity forward instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            recordingId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = "文字起こし完了: ${contactName ?: "不明な相手"}"
        val duration = formatDuration(durationMs)
        // A null preview shows the fallback message. For example, 9,000 ms and the preview "hello"
        // give the content text "0分9秒 | hello".
        val text = transcriptionPreview?.take(100) ?: "文字起こし結果なし"

        val notification = NotificationCompat.Builder(context, CHANNEL_TRANSCRIPTION)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(title)
            .setContentText("$duration | $text")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(text)
                .setSummaryText(duration))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Uses the same id as showRecordingComplete for this recording, so it replaces that
        // notification instead of adding a second one.
        notificationManager.notify(NOTIFICATION_ID_BASE + recordingId.toInt(), notification)
    }

    /**
     * 録音完了通知を表示
     */
    @SuppressLint("MissingPermission")
    fun showRecordingComplete(
        recordingId: Long,
        contactName: String?,
        durationMs: Long
    ) {
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("recording_id", recordingId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            recordingId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_TRANSCRIPTION)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle("録音完了: ${contactName ?: "不明な相手"}")
            .setContentText("通話時間: ${formatDuration(durationMs)} | 文字起こし処理中...")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID_BASE + recordingId.toInt(), notification)
    }

    /**
     * Minutes are not capped at an hour: 125,000 ms gives "2分5秒" and 3,725,000 ms "62分5秒".
     */
    private fun formatDuration(ms: Long): String {
        // Seconds wrap at 60 and fractions of a second are dropped, so 59,999 ms gives 0分59秒.
        val seconds = (ms / 1000) % 60
        val minutes = ms / 1000 / 60
        return "${minutes}分${seconds}秒"
    }
}
