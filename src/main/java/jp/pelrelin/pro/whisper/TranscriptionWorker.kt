/*
 * Runs one call recording through the Whisper native bindings in the background and stores the
 * result. The companion's enqueue schedules at most one pending job per call ID, and doWork reads
 * that ID back from the input data. doWork moves the recording's status from IN_PROGRESS to
 * COMPLETED or FAILED, fetching the model first if it is missing. It holds a native context
 * handle, which the finally block frees on every exit once the handle is non-zero. Each
 * recoverable failure goes through retryOrFail, which asks WorkManager for a retry or gives up
 * after a fixed number of attempts.
 */
package jp.pelrelin.pro.whisper

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import jp.pelrelin.pro.data.db.entity.TranscriptionEntity
import jp.pelrelin.pro.domain.model.TranscriptionSegment
import jp.pelrelin.pro.domain.repository.RecordingRepository
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 録音ファイルの文字起こしをバックグラウンドで実行するWorker。
 *
 * WorkManagerによる管理下で動作し、以下の処理を行う:
 * 1. 録音データの取得とステータス更新
 * 2. Whisperモデルの準備（未ダウンロードの場合は自動ダウンロード）
 * 3. 音声ファイルの文字起こし実行
 * 4. 結果のデータベース保存
 *
 * エラー時は最大3回リトライ（指数バックオフ: 30秒〜）
 */
class TranscriptionWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val recordingRepository: RecordingRepository,
    private val whisperModelManager: WhisperModelManager
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "TranscriptionWorker"
        /**
         * Shared key between enqueue and doWork, so renaming it on one side alone makes every run
         * fail at the missing-ID check.
         */
        const val KEY_CALL_ID = "call_id"
        /** 最大リトライ回数 */
        private const val MAX_RETRY_COUNT = 3

        /**
         * 文字起こしジョブをWorkManagerにエンキューする。
         * バッテリー残量が十分な場合のみ実行される制約を設定。
         *
         * @param context アプリケーションコンテキスト
         * @param callId 文字起こし対象の録音データID
         */
        fun enqueue(context: Context, callId: String) {
            val inputData = Data.Builder()
                .putString(KEY_CALL_ID, callId)
                .build()

            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true) // バッテリー残量が十分な場合のみ実行
                .build()

            // With exponential backoff, the retry delays roughly double from the 30-second base,
            // giving about 30, 60 and 120 seconds before later runs.
            val workRequest = OneTimeWorkRequest.Builder(TranscriptionWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS // 最小30秒
                )
                .addTag("transcription_$callId")
                .build()

            // The unique name matches the tag and is keyed by call ID, so enqueueing the same call
            // again while its job is still pending or running is ignored rather than queued twice.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "transcription_$callId",
                    ExistingWorkPolicy.KEEP, // 既にエンキュー済みなら再エンキューしない
                    workRequest
                )

            Log.i(TAG, "文字起こしワーカーをエンキュー: callId=$callId")
        }
    }

    override suspend fun doWork(): Result {
        // A missing ID returns failure rather than retry, because rerunning with the same input
        // data could never succeed.
        val callId = inputData.getString(KEY_CALL_ID)
            ?: run {
                Log.e(TAG, "callIdが入力データに存在しません")
                return Result.failure()
            }

        // try-finallyでWhisperコンテキストの解放を保証
        var contextPtr = 0L
        try {
            Log.i(TAG, "文字起こし開始: callId=$callId")

            // 1. 録音データを取得
            val recording = recordingRepository.getByCallId(callId)
                ?: run {
                    // This path returns without touching the transcription status, since there is
                    // no recording row to update.
                    Log.e(TAG, "録音データが見つかりません: callId=$callId")
                    return Result.failure()
                }

            // 2. 文字起こしステータスをIN_PROGRESSに更新
            recordingRepository.updateTranscriptionStatus(
                callId,
                "IN_PROGRESS"
            )

            // 3. Whisperモデルを準備（未ダウンロードの場合は自動ダウンロード）
            val modelName = WhisperModelManager.DEFAULT_MODEL
            // A null path means the model file is not available locally, which triggers a download
            // inside this same run.
            var modelPath = whisperModelManager.getModelPath(modelName)
            if (modelPath == null) {
                Log.i(TAG, "モデルが未ダウンロードのためダウンロードを実行: $modelName")
                val downloadResult = whisperModelManager.downloadModel(modelName) { progress ->
                    Log.d(TAG, "モデルダウンロード進捗: ${(progress * 100).toInt()}%")
                }
                if (downloadResult.isFailure) {
                    Log.e(TAG, "モデルダウンロード失敗", downloadResult.exceptionOrNull())
                    recordingRepository.updateTranscriptionStatus(
                        callId,
                        "FAILED"
                    )
                    return retryOrFail()
                }
                // The path is looked up again after a successful download, and a still-null result
                // is treated like a failed download.
                modelPath = whisperModelManager.getModelPath(modelName)
                if (modelPath == null) {
                    Log.e(TAG, "ダウンロード後もモデルパスが取得できません")
                    recordingRepository.updateTranscriptionStatus(
                        callId,
                        "FAILED"
                    )
                    return retryOrFail()
                }
            }

            // 4. Whisperコンテキストを初期化（スレッド数: 4-8を使用）
            // スレッド数の決定: 利用可能なコア数に応じて4-8スレッド
            val availableProcessors = Runtime.getRuntime().availableProcessors()
            // The core count is clamped into 4 to 8, so 2 cores give 4 threads, 6 give 6 and 12
            // give 8.
            val threadCount = availableProcessors.coerceIn(4, 8)
            Log.d(TAG, "使用スレッド数: $threadCount")

            // Zero is the failure value for the handle, and the finally block uses that same zero
            // check to decide whether anything needs freeing.
            contextPtr = WhisperJni.initContextFromFile(modelPath)
            if (contextPtr == 0L) {
                Log.e(TAG, "Whisperコンテキストの初期化に失敗しました")
                recordingRepository.updateTranscriptionStatus(
                    callId,
                    "FAILED"
                )
                return retryOrFail()
            }

            // 5. 音声ファイルを読み込み
            val audioData = WhisperJni.loadAudioFile(recording.filePath)
            if (audioData == null) {
                Log.e(TAG, "音声ファイルの読み込みに失敗: ${recording.filePath}")
                recordingRepository.updateTranscriptionStatus(
                    callId,
                    "FAILED"
                )
                return retryOrFail()
            }

            // 6. 文字起こしを実行
            val segmentCount = WhisperJni.fullTranscribe(
                contextPtr = contextPtr,
                audioData = audioData,
                numThreads = threadCount,
                language = "ja",
                translate = false
            )

            // Only a negative count is treated as an error, so zero segments still succeed with
            // empty text and an empty segment list.
            if (segmentCount < 0) {
                Log.e(TAG, "文字起こし実行エラー: セグメント数=$segmentCount")
                recordingRepository.updateTranscriptionStatus(
                    callId,
                    "FAILED"
                )
                return retryOrFail()
            }

            // 7. 結果を収集（セグメント情報を含む）
            val segments = mutableListOf<TranscriptionSegment>()
            val fullTextBuilder = StringBuilder()
            // Segment indices run from 0 to segmentCount minus 1 and must be read while contextPtr
            // is still live, before the finally block frees it.
            for (i in 0 until segmentCount) {
                val text = WhisperJni.getTextSegment(contextPtr, i)
                val t0 = WhisperJni.getTextSegmentT0(contextPtr, i)
                val t1 = WhisperJni.getTextSegmentT1(contextPtr, i)
                segments.add(TranscriptionSegment(text = text, startMs = t0, endMs = t1))
                // Segment texts are joined with no separator, and only the ends of the combined
                // text are trimmed.
                fullTextBuilder.append(text)
            }

            // The segment list is stored as a JSON string in the entity, so an empty list is saved
            // as an empty JSON array.
            val segmentsJson = Json.encodeToString(segments)
            val fullText = fullTextBuilder.toString().trim()

            Log.i(TAG, "文字起こし完了: セグメント数=$segmentCount, 全文長=${fullText.length}")

            // 8. 結果をデータベースに保存
            val entity = TranscriptionEntity(
                recordingId = recording.id,
                fullText = fullText,
                segments = segmentsJson,
                language = "ja",
                modelName = modelName
            )
            // The transcription row is saved before the status is set to COMPLETED, so a crash
            // between the two leaves the status at IN_PROGRESS.
            recordingRepository.saveTranscription(entity)

            // 9. 文字起こしステータスをCOMPLETEDに更新
            recordingRepository.updateTranscriptionStatus(
                callId,
                "COMPLETED"
            )

            Log.i(TAG, "文字起こし処理完了: callId=$callId")
            return Result.success()

        } catch (e: Exception) {
            Log.e(TAG, "文字起こし中に予期しないエラーが発生: callId=$callId", e)
            // エラー時はステータスを更新
            try {
                // This status update is wrapped in its own try, so a failing repository cannot
                // replace the original error with a second exception.
                recordingRepository.updateTranscriptionStatus(
                    callId,
                    "FAILED"
                )
            } catch (updateException: Exception) {
                Log.e(TAG, "状態更新にも失敗しました", updateException)
            }
            return retryOrFail()
        } finally {
            // Whisperコンテキストを確実に解放
            if (contextPtr != 0L) {
                // This runs after any return in the try or catch blocks, so the early FAILED
                // returns also release the native context.
                try {
                    WhisperJni.freeContext(contextPtr)
                    Log.d(TAG, "Whisperコンテキストを解放しました")
                } catch (e: Exception) {
                    Log.e(TAG, "Whisperコンテキスト解放中にエラー", e)
                }
            }
        }
    }

    /**
     * リトライ回数を確認し、リトライまたは失敗を返す。
     */
    private fun retryOrFail(): Result {
        // runAttemptCount is 0 on the first run, so runs 0, 1 and 2 return retry and the fourth
        // run returns failure. For example, a count of 2 logs "3/3" and retries once more. The
        // status stays FAILED between attempts until the next run sets it back to IN_PROGRESS.
        return if (runAttemptCount < MAX_RETRY_COUNT) {
            Log.w(TAG, "リトライを実行します (${runAttemptCount + 1}/$MAX_RETRY_COUNT)")
            Result.retry()
        } else {
            Log.e(TAG, "最大リトライ回数に到達しました (${MAX_RETRY_COUNT}回)")
            Result.failure()
        }
    }
}
