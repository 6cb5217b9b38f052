/*
 * Downloads Whisper model files in GGML format over HTTP into a folder under the app's private
 * files directory and answers whether each one is present. Every public method takes a model name
 * and looks it up in AVAILABLE_MODELS. downloadModel writes to a ".tmp" sibling first and renames
 * it to the final name only after the whole body has arrived. getModelPath and isModelDownloaded
 * then find the file at that final name.
 */
package jp.pelrelin.pro.whisper

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Whisperモデルのダウンロードと管理
 *
 * GGML形式のWhisperモデルファイルをHuggingFaceから
 * ダウンロードし、アプリ内ストレージで管理します。
 */
@Singleton
class WhisperModelManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The keys of AVAILABLE_MODELS are the only accepted model names. For any other name,
     * getModelPath returns null, isModelDownloaded returns false and downloadModel returns a
     * failure.
     */
    companion object {
        private const val TAG = "WhisperModelManager"
        private const val MODEL_DIR_NAME = "whisper-models"

        // HuggingFaceのGGML形式モデルURL
        private const val HF_BASE_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main"

        // 利用可能なモデル定義
        val AVAILABLE_MODELS = mapOf(
            "base" to ModelInfo(
                fileName = "ggml-base.bin",
                sizeBytes = 148_897_792L,
                downloadUrl = "$HF_BASE_URL/ggml-base.bin"
            ),
            "small-q5_1" to ModelInfo(
                fileName = "ggml-small-q5_1.bin",
                sizeBytes = 190_840_832L,
                downloadUrl = "$HF_BASE_URL/ggml-small-q5_1.bin"
            ),
            "medium-q5_0" to ModelInfo(
                fileName = "ggml-medium-q5_0.bin",
                sizeBytes = 540_016_640L,
                downloadUrl = "$HF_BASE_URL/ggml-medium-q5_0.bin"
            )
        )

        /**
         * This is a key of AVAILABLE_MODELS, so every lookup method accepts it.
         */
        const val DEFAULT_MODEL = "small-q5_1"
    }

    /**
     * sizeBytes is read only as the progress denominator when the server sends no usable
     * Content-Length.
     */
    data class ModelInfo(
        val fileName: String,
        val sizeBytes: Long,
        val downloadUrl: String
    )

    /**
     * モデル保存ディレクトリを取得
     */
    fun getModelDir(): File {
        /**
         * Each call creates the folder if it is missing, so callers never have to prepare it. The
         * result of mkdirs is ignored.
         */
        return File(context.filesDir, MODEL_DIR_NAME).also {
            if (!it.exists()) it.mkdirs()
        }
    }

    /**
     * モデルファイルのパスを取得
     */
    fun getModelPath(modelName: String): String? {
        val modelInfo = AVAILABLE_MODELS[modelName] ?: return null
        val file = File(getModelDir(), modelInfo.fileName)
        // This checks only that the file exists. An empty file still yields a path here, while
        // isModelDownloaded would report false for it.
        return if (file.exists()) file.absolutePath else null
    }

    /**
     * モデルがダウンロード済みかチェック
     */
    fun isModelDownloaded(modelName: String): Boolean {
        val modelInfo = AVAILABLE_MODELS[modelName] ?: return false
        val file = File(getModelDir(), modelInfo.fileName)
        // A zero-length file counts as not downloaded.
        return file.exists() && file.length() > 0
    }

    /**
     * モデルをダウンロード
     *
     * @param modelName モデル名
     * @param onProgress 進捗コールバック (0.0 ~ 1.0)
     * @return 成功時はモデルファイル、失敗時は例外を含むResult
     */
    suspend fun downloadModel(
        modelName: String,
        onProgress: (Float) -> Unit = {}
    ): Result<File> = withContext(Dispatchers.IO) {
        // An unknown name fails before any network access.
        val modelInfo = AVAILABLE_MODELS[modelName]
            ?: return@withContext Result.failure(IllegalArgumentException("不明なモデル名: $modelName"))

        val outputFile = File(getModelDir(), modelInfo.fileName)
        // Bytes go to this ".tmp" file, so a partial download never sits under the model's final
        // name.
        val tempFile = File(getModelDir(), "${modelInfo.fileName}.tmp")

        try {
            Log.i(TAG, "モデルダウンロード開始: $modelName (${modelInfo.downloadUrl})")

            val connection = URL(modelInfo.downloadUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            connection.instanceFollowRedirects = true

            // Reading responseCode sends the request. Because redirects are followed, this is the
            // final response's status, and any code other than 200 is a failure.
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return@withContext Result.failure(
                    RuntimeException("ダウンロード失敗: HTTPステータス $responseCode")
                )
            }

            // If the server gives no length (-1), the catalogue size is used. For "small-q5_1",
            // after 95,420,416 bytes the progress is 95,420,416 / 190,840,832 = 0.5.
            val contentLength = connection.contentLengthLong.let {
                if (it > 0) it else modelInfo.sizeBytes
            }

            connection.inputStream.buffered().use { input ->
                FileOutputStream(tempFile).buffered().use { output ->
                    val buffer = ByteArray(8192)
                    var totalRead = 0L
                    var bytesRead: Int

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalRead += bytesRead

                        // onProgress runs on the IO dispatcher once per read chunk. coerceIn keeps
                        // the value at 1 even if the fallback size is smaller than the real body.
                        val progress = totalRead.toFloat() / contentLength
                        onProgress(progress.coerceIn(0f, 1f))
                    }
                }
            }
            // HttpURLConnection ends a body cut short like a complete one, so its length is checked here.
            if (connection.contentLengthLong > 0 && tempFile.length() != connection.contentLengthLong) {
                throw java.io.IOException("ダウンロードが途中で切断されました")
            }

            connection.disconnect()

            // 一時ファイルを本ファイルにリネーム
            if (outputFile.exists()) {
                // Any old model file is removed first, so the rename does not fail because the
                // target already exists.
                outputFile.delete()
            }
            if (!tempFile.renameTo(outputFile)) {
                return@withContext Result.failure(
                    RuntimeException("一時ファイルのリネームに失敗しました")
                )
            }

            Log.i(TAG, "モデルダウンロード完了: $modelName (${outputFile.length()} bytes)")
            Result.success(outputFile)

        } catch (e: Exception) {
            // Every exception ends here, including the truncation IOException, and is returned as
            // a failure. Any partial temp file is deleted, and the previous model file is left as
            // it was.
            Log.e(TAG, "モデルダウンロードエラー: $modelName", e)
            if (tempFile.exists()) {
                tempFile.delete()
            }
            Result.failure(e)
        }
    }
}
