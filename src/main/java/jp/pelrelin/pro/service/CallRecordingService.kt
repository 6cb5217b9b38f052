/*
 * Runs call recording as a microphone foreground service: phone call start and end events
 * collected from PhoneCallDetector, and LINE start and stop intents, drive AudioRecorder, and each
 * recording gets a database row. A recording is created in two steps: a row with status PENDING
 * and audioSource UNKNOWN is inserted when recording starts, and it is updated with duration,
 * source and file size when recording stops. After that the transcription worker may be enqueued
 * and the home widget summary refreshed. Only one recording is active at a time, tracked by
 * currentCallId, isCurrentLineCall and isCurrentlyRecording. Starting a new recording first stops
 * any active one.
 */
package jp.pelrelin.pro.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.R
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.domain.model.CallEvent
import jp.pelrelin.pro.domain.model.CallType
import jp.pelrelin.pro.domain.repository.RecordingRepository
import jp.pelrelin.pro.domain.repository.SettingsRepository
import jp.pelrelin.pro.ui.widget.RecordingAppWidget
import jp.pelrelin.pro.whisper.TranscriptionWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 通話録音サービス（Foreground Service）
 *
 * 通話の自動録音を管理するフォアグラウンドサービス。
 * PhoneCallDetectorから通話イベントを受け取り、AudioRecorderを制御して録音を実行する。
 * 録音完了後はRecordingRepositoryへ保存し、文字起こしWorkerをエンキューする。
 */
@AndroidEntryPoint
class CallRecordingService : Hilt_CallRecordingService() {

    /**
     * The two action strings are public so other components can send them in an intent, which
     * onStartCommand then routes to the LINE start or stop methods.
     */
    companion object {
        private const val TAG = "CallRecordingService"

        /** フォアグラウンドサービスの通知ID */
        private const val NOTIFICATION_ID_FOREGROUND = 1001

        /** 録音通知チャンネルID */
        private const val CHANNEL_ID_RECORDING = "recording_channel"

        /** 文字起こし通知チャンネルID */
        private const val CHANNEL_ID_TRANSCRIPTION = "transcription_channel"

        /** LINE録音開始アクション */
        const val ACTION_START_LINE_RECORDING = "jp.pelrelin.pro.START_LINE_RECORDING"

        /** LINE録音停止アクション */
        const val ACTION_STOP_LINE_RECORDING = "jp.pelrelin.pro.STOP_LINE_RECORDING"

        /**
         * サービスを起動するヘルパーメソッド
         * @param context アプリケーションコンテキスト
         */
        fun start(context: Context) {
            val intent = Intent(context, CallRecordingService::class.java)
            // startForegroundService requires the service to call startForeground soon after
            // starting, which onCreate does before anything else that could delay it.
            context.startForegroundService(intent)
            Log.i(TAG, "サービス開始をリクエストしました")
        }

        /**
         * サービスを停止するヘルパーメソッド
         * @param context アプリケーションコンテキスト
         */
        fun stop(context: Context) {
            val intent = Intent(context, CallRecordingService::class.java)
            // Stopping the service runs onDestroy, which finishes and saves any recording still in
            // progress.
            context.stopService(intent)
            Log.i(TAG, "サービス停止をリクエストしました")
        }
    }

    @Inject
    lateinit var audioRecorder: AudioRecorder

    @Inject
    lateinit var phoneCallDetector: PhoneCallDetector

    @Inject
    lateinit var recordingRepository: RecordingRepository

    @Inject
    lateinit var contactResolver: ContactResolver

    @Inject
    lateinit var numberFilterManager: NumberFilterManager

    /**
     * The auto-transcribe setting is read fresh from this repository each time a recording
     * completes, so a change applies to the next call without restarting the service.
     */
    @Inject
    lateinit var settingsRepository: SettingsRepository

    /** サービスのCoroutineスコープ */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 現在録音中の通話ID */
    private var currentCallId: String? = null

    /** LINE録音モードかどうか */
    private var isCurrentLineCall: Boolean = false

    /** 録音中フラグ */
    private var isCurrentlyRecording: Boolean = false

    override fun onCreate() {
        // Hilt injects the lateinit fields inside super.onCreate(), so every step below may use
        // them only after this call.
        super.onCreate()
        Log.i(TAG, "サービスを作成しました")
        // Channels have to exist before the first notification is posted on CHANNEL_ID_RECORDING,
        // so this runs before startForegroundWithNotification.
        createNotificationChannels()
        startForegroundWithNotification()
        phoneCallDetector.startListening()
        collectCallEvents()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: action=${intent?.action}")

        // After a START_STICKY restart the intent is null, so neither branch runs and the service
        // just keeps listening for calls.
        when (intent?.action) {
            ACTION_START_LINE_RECORDING -> {
                startLineRecording()
            }
            ACTION_STOP_LINE_RECORDING -> {
                stopLineRecording()
            }
        }

        // システムからkillされてもサービスを再起動
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.i(TAG, "サービスを破棄します")
        phoneCallDetector.stopListening()
        // Finishing the recording before cancelling the scope lets stopCurrentRecording launch its
        // save job, which the cancel below does not stop.
        if (isCurrentlyRecording) {
            stopCurrentRecording()
        }
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * 通知チャンネルを作成する
     * Android 8.0（API 26）以降で必須の処理
     */
    private fun createNotificationChannels() {
        // Creating a channel that already exists does not duplicate it, so calling this on every
        // onCreate is harmless.
        val notificationManager = getSystemService(NotificationManager::class.java)

        // 録音用通知チャンネル
        val recordingChannel = NotificationChannel(
            CHANNEL_ID_RECORDING,
            "通話録音",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "通話録音の状態を表示します"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(recordingChannel)

        // 文字起こし用通知チャンネル
        val transcriptionChannel = NotificationChannel(
            CHANNEL_ID_TRANSCRIPTION,
            "文字起こし",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "文字起こしの処理状態を表示します"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(transcriptionChannel)

        Log.d(TAG, "通知チャンネルを作成しました")
    }

    /**
     * フォアグラウンドサービスとして起動し、初期通知を表示する
     */
    private fun startForegroundWithNotification() {
        val notification = createNotification("通話待機中")
        // The microphone type must be declared for this service in the manifest; if
        // startForeground throws, the error is only logged and onCreate carries on.
        val foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID_FOREGROUND,
                notification,
                foregroundServiceType
            )
            Log.d(TAG, "フォアグラウンドサービスを開始しました: type=$foregroundServiceType")
        } catch (e: Exception) {
            Log.e(TAG, "フォアグラウンドサービスの開始に失敗しました", e)
        }
    }

    /**
     * フォアグラウンドサービス用の通知を生成する
     * @param contentText 通知テキスト
     * @return Notification オブジェクト
     */
    private fun createNotification(contentText: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // built here, and FLAG_IMMUTABLE is required on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing, silent and low priority keep the status notification persistent without sound
        // while its text changes.
        return NotificationCompat.Builder(this, CHANNEL_ID_RECORDING)
            .setContentTitle("通話録音パーフェクト")
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * フォアグラウンド通知を更新する
     * @param contentText 新しい通知テキスト
     */
    private fun updateNotification(contentText: String) {
        val notification = createNotification(contentText)
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Posting with the foreground notification's ID replaces that notification in place
        // instead of adding a second one.
        notificationManager.notify(NOTIFICATION_ID_FOREGROUND, notification)
    }

    /**
     * 通話イベントの収集を開始する
     */
    private fun collectCallEvents() {
        serviceScope.launch {
            // collect calls the handlers one event at a time, so a CallEnded waits until the
            // suspending handleCallStarted before it has returned; the loop ends only when
            // serviceScope is cancelled.
            phoneCallDetector.callEvent.collect { event ->
                when (event) {
                    is CallEvent.CallStarted -> handleCallStarted(event)
                    is CallEvent.CallEnded -> handleCallEnded(event)
                }
            }
        }
    }

    /**
     * 通話開始イベントの処理
     * @param event 通話開始イベント
     */
    private suspend fun handleCallStarted(event: CallEvent.CallStarted) {
        Log.i(TAG, "通話開始を検出: incoming=${event.isIncoming}, number=${event.phoneNumber}")

        // 電話番号フィルタに基づく録音判断
        val decision = numberFilterManager.shouldRecord(event.phoneNumber)
        // Only SKIP stops the flow here; every other decision from the filter leads to recording.
        if (decision == NumberFilterManager.RecordingDecision.SKIP) {
            Log.i(TAG, "電話番号フィルタにより録音をスキップ: number=${event.phoneNumber}")
            return
        }

        // 既に録音中の場合は停止してから新しい録音を開始
        if (isCurrentlyRecording) {
            Log.w(TAG, "既に録音中のため、前の録音を停止します")
            stopCurrentRecording()
        }

        val callId = generateCallId()
        currentCallId = callId
        // Clearing the LINE flag keeps stopLineRecording from ending a regular phone call
        // recording.
        isCurrentLineCall = false

        val callType = if (event.isIncoming) CallType.INCOMING else CallType.OUTGOING
        // A null number gives a null contact name without calling the resolver.
        val callerName = event.phoneNumber?.let { contactResolver.resolve(it) }

        // 録音開始
        val result = audioRecorder.startRecording(callId, isLineCall = false)
        // isCurrentlyRecording becomes true only when the recorder reports success, so a failed
        // start leaves handleCallEnded with nothing to stop.
        result.onSuccess { file ->
            isCurrentlyRecording = true
            updateNotification("通話を録音中")
            FloatingWidgetService.show(this)

            // DBにレコード作成
            serviceScope.launch {
                try {
                    // audioSource stays UNKNOWN until updateRecordingOnComplete writes the source
                    // the recorder reports on stop.
                    val recording = RecordingEntity(
                        callId = callId,
                        filePath = file.absolutePath,
                        phoneNumber = event.phoneNumber,
                        contactName = callerName,
                        callType = callType.name,
                        isLineCall = false,
                        transcriptionStatus = "PENDING",
                        audioSource = "UNKNOWN"
                    )
                    recordingRepository.insertRecording(recording)
                    Log.i(TAG, "録音エントリをDBに挿入しました: callId=$callId")
                } catch (e: Exception) {
                    Log.e(TAG, "録音エントリのDB挿入に失敗しました", e)
                }
            }
        }.onFailure { error ->
            Log.e(TAG, "録音の開始に失敗しました: ${error.message}", error)
        }
    }

    /**
     * 通話終了イベントの処理
     * @param event 通話終了イベント
     */
    private fun handleCallEnded(event: CallEvent.CallEnded) {
        Log.i(TAG, "通話終了を検出: duration=${event.duration}ms, number=${event.phoneNumber}")

        // Calls skipped by the filter, or whose recording failed to start, end here without
        // touching the recorder.
        if (!isCurrentlyRecording) {
            Log.w(TAG, "録音中ではないため、終了処理をスキップします")
            return
        }

        // Any active recording is stopped here, whether it was started by a phone call or as a
        // LINE recording.
        stopCurrentRecording()
    }

    /**
     * 現在の録音を停止し、DBを更新してWorkerをエンキューする
     */
    private fun stopCurrentRecording() {
        // With no current ID there is nothing to finish, and the recorder is not called.
        val callId = currentCallId ?: return
        val recordingResult = audioRecorder.stopRecording()

        // State is reset before the asynchronous save, so a new call can start recording while the
        // previous one is still being written.
        isCurrentlyRecording = false
        currentCallId = null
        updateNotification("通話待機中")
        FloatingWidgetService.hide(this)

        if (recordingResult != null) {
            // NonCancellable: when onDestroy stops a recording, the scope is cancelled right after,
            // and the completion must still be saved.
            serviceScope.launch(NonCancellable) {
                try {
                    // DBのレコードを更新（録音完了）
                    recordingRepository.updateRecordingOnComplete(
                        callId = callId,
                        durationMs = recordingResult.durationMs,
                        audioSource = recordingResult.audioSource,
                        fileSizeBytes = recordingResult.file.length()
                    )
                    Log.i(TAG, "録音データを更新しました: callId=$callId, duration=${recordingResult.durationMs}ms, source=${recordingResult.audioSource}")

                    // 自動文字起こし設定が有効なら文字起こしWorkerをエンキュー
                    val autoTranscribe = settingsRepository.autoTranscribe.first()
                    if (autoTranscribe) {
                        enqueueTranscriptionWorker(callId)
                    }
                    // The widget update is inside the same try block, so a failed database update
                    // also skips it.
                    updateHomeWidget(callId)
                } catch (e: Exception) {
                    Log.e(TAG, "録音完了の後処理に失敗しました: callId=$callId", e)
                }
            }
        } else {
            Log.w(TAG, "録音結果がnullです: callId=$callId")
        }
    }

    /**
     * LINE通話の録音を開始する
     */
    fun startLineRecording() {
        // Reached from onStartCommand with ACTION_START_LINE_RECORDING, and follows the same
        // stop-then-start rule as phone calls.
        Log.i(TAG, "LINE通話の録音を開始します")

        if (isCurrentlyRecording) {
            Log.w(TAG, "既に録音中のため、前の録音を停止します")
            stopCurrentRecording()
        }

        val callId = generateCallId()
        currentCallId = callId
        isCurrentLineCall = true

        val result = audioRecorder.startRecording(callId, isLineCall = true)
        result.onSuccess { file ->
            isCurrentlyRecording = true
            updateNotification("LINE通話を録音中")
            FloatingWidgetService.show(this)

            serviceScope.launch {
                try {
                    // A LINE row has no phone number or contact name, and its callType is the
                    // literal "LINE" rather than a CallType value.
                    val recording = RecordingEntity(
                        callId = callId,
                        filePath = file.absolutePath,
                        callType = "LINE",
                        isLineCall = true,
                        transcriptionStatus = "PENDING",
                        audioSource = "UNKNOWN"
                    )
                    recordingRepository.insertRecording(recording)
                    Log.i(TAG, "LINE録音エントリをDBに挿入しました: callId=$callId")
                } catch (e: Exception) {
                    Log.e(TAG, "LINE録音エントリのDB挿入に失敗しました", e)
                }
            }
        }.onFailure { error ->
            Log.e(TAG, "LINE録音の開始に失敗しました: ${error.message}", error)
        }
    }

    /**
     * LINE通話の録音を停止する
     */
    fun stopLineRecording() {
        Log.i(TAG, "LINE通話の録音を停止します")

        // Both flags must hold, so this action never stops a regular phone call recording.
        if (isCurrentlyRecording && isCurrentLineCall) {
            stopCurrentRecording()
        } else {
            Log.w(TAG, "LINE録音中ではありません")
        }
    }

    /**
     * 文字起こしWorkerをエンキューする
     * @param callId 通話ID
     */
    private fun enqueueTranscriptionWorker(callId: String) {
        Log.i(TAG, "文字起こしワーカーをエンキューします: callId=$callId")
        // NonCancellable lets the status write and enqueue finish even if onDestroy cancels the
        // scope right after.
        serviceScope.launch(NonCancellable) {
            try {
                // DBの文字起こしステータスをPENDINGに更新
                recordingRepository.updateTranscriptionStatus(callId, "PENDING")
            } catch (e: Exception) {
                // A failed status write is only logged, and the worker is still enqueued below.
                Log.e(TAG, "文字起こしステータスの更新に失敗しました", e)
            }
            // Enqueued after the status write, so the worker's IN_PROGRESS is never overwritten.
            TranscriptionWorker.enqueue(this@CallRecordingService, callId)
        }
    }

    /**
     * ホーム画面ウィジェット用に録音件数と最新の録音（相手と日時）を widget_prefs に保存し、
     * 配置済みのウィジェットへ更新を送る
     * @param callId 完了した録音の通話ID
     */
    private suspend fun updateHomeWidget(callId: String) {
        // If the row is missing, for example because its insert failed, the widget is left
        // unchanged.
        val recording = recordingRepository.getByCallId(callId) ?: return
        // The total is the size of the first list emitted by the all-recordings flow.
        val totalCount = recordingRepository.getAllRecordings().first().size
        // The label falls back from contact name to number; a LINE recording has neither, so it
        // shows "LINE通話", and any other row with neither shows "不明".
        val caller = recording.contactName ?: recording.phoneNumber ?: if (recording.isLineCall) "LINE通話" else "不明"
        // The pattern gives an unpadded month and day followed by a 24-hour time, formatted with
        // the Japanese locale.
        val time = java.text.SimpleDateFormat("M/d HH:mm", java.util.Locale.JAPAN).format(java.util.Date(recording.timestamp))
        // apply() writes the preferences asynchronously, so the widget may read them slightly
        // later than this call.
        getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).edit()
            .putInt("total_count", totalCount)
            .putString("last_recording_info", "$caller $time")
            .apply()
        // The IDs of all placed widgets are sent so the widget provider refreshes each of them;
        // with none placed the array is empty.
        val widgetIds = AppWidgetManager.getInstance(this)
            .getAppWidgetIds(ComponentName(this, RecordingAppWidget::class.java))
        val intent = Intent(this, RecordingAppWidget::class.java).apply {
            action = RecordingAppWidget.ACTION_REFRESH
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        }
        sendBroadcast(intent)
    }

    /**
     * ユニークな通話IDを生成する
     * @return 通話ID文字列
     */
    private fun generateCallId(): String {
        // The ID is the first 8 characters of a random UUID string, which is its first group of
        // hex digits.
        return java.util.UUID.randomUUID().toString().take(8)
    }
}
