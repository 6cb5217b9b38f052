/*
 * Turns a Recording into shareable or saved output: a plain-text share chooser Intent, a UTF-8
 * text report, a paginated A4 PDF report, or an AAC audio track in an MPEG-4 file converted from a
 * WAV. The file-writing exports run on Dispatchers.IO and catch their own exceptions, so they
 * report failure through ExportResult. Text and PDF files go to an "exports" folder under the
 * app's external files directory, named by generateFileName. The M4A file is written next to its
 * source WAV. batchExport reads one snapshot from RecordingRepository, filters it by time, and
 * runs one of those exports for each recording in turn.
 */
package jp.pelrelin.pro.service

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.domain.repository.RecordingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * エクスポート管理
 * テキスト、PDF、M4A形式でのエクスポート、および一括エクスポートをサポート
 */
@Singleton
class ExportManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingRepository: RecordingRepository
) {
    companion object {
        private const val TAG = "ExportManager"
        /**
         * Locale.JAPAN fixes the digits and separators whatever the device locale is. A new
         * formatter each time, because SimpleDateFormat is not thread-safe and exports may run at
         * once.
         */
        private val dateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
    }

    /**
     * On success filePath holds the absolute path written. On failure errorMessage holds the
     * exception's message, which can itself be null.
     */
    data class ExportResult(
        val success: Boolean,
        val filePath: String? = null,
        val errorMessage: String? = null
    )

    /**
     * テキスト形式でエクスポート（Share Intent）
     */
    fun createShareTextIntent(recording: Recording): Intent {
        /**
         * The title falls back from contact name to phone number to the unknown marker, and the
         * body falls back to the "not transcribed" text when transcriptionText is null.
         */
        val text = buildString {
            appendLine("通話録音 - ${recording.contactName ?: recording.phoneNumber ?: "不明"}")
            appendLine("日時: ${dateFormat.format(Date(recording.timestamp))}")
            appendLine("時間: ${formatDuration(recording.durationMs)}")
            appendLine("---")
            appendLine(recording.transcriptionText ?: "文字起こし未完了")
        }

        /**
         * The send Intent is wrapped in a chooser, so the caller gets the chooser Intent rather
         * than the raw ACTION_SEND one.
         */
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, "通話録音 - ${recording.contactName ?: recording.phoneNumber ?: "不明"}")
        }.let { Intent.createChooser(it, "共有先を選択") }
    }

    /**
     * テキストファイルとしてエクスポート
     */
    suspend fun exportToText(recording: Recording): ExportResult = withContext(Dispatchers.IO) {
        // Any exception from creating the directory, building the name or writing the file becomes
        // a failed ExportResult instead of reaching the caller.
        try {
            val exportDir = getExportDir()
            val fileName = generateFileName(recording, "txt")
            val file = File(exportDir, fileName)

            val content = buildString {
                appendLine("========================================")
                appendLine("通話録音レポート")
                appendLine("========================================")
                appendLine()
                appendLine("相手: ${recording.contactName ?: "不明"}")
                appendLine("電話番号: ${recording.phoneNumber ?: "不明"}")
                appendLine("種別: ${recording.callType}")
                appendLine("日時: ${dateFormat.format(Date(recording.timestamp))}")
                appendLine("通話時間: ${formatDuration(recording.durationMs)}")
                appendLine()
                appendLine("========================================")
                appendLine("文字起こし")
                appendLine("========================================")
                appendLine()
                appendLine(recording.transcriptionText ?: "文字起こし未完了")
            }

            // writeText replaces any earlier file of the same name, so exporting the same
            // recording twice with the same name overwrites it.
            file.writeText(content, Charsets.UTF_8)
            Log.i(TAG, "テキストエクスポート完了: ${file.absolutePath}")

            ExportResult(success = true, filePath = file.absolutePath)
        } catch (e: Exception) {
            Log.e(TAG, "テキストエクスポート失敗", e)
            ExportResult(success = false, errorMessage = e.message)
        }
    }

    /**
     * PDF形式でエクスポート
     */
    suspend fun exportToPdf(recording: Recording): ExportResult = withContext(Dispatchers.IO) {
        // The document is declared outside try so the catch block can close it when a failure
        // happens after it was created.
        var pdfDocument: PdfDocument? = null
        try {
            val exportDir = getExportDir()
            val fileName = generateFileName(recording, "pdf")
            val file = File(exportDir, fileName)

            pdfDocument = PdfDocument()
            var pageNumber = 1
            // 595 by 842 points is A4 at 72 points per inch. Every page is built with the same
            // size and only the page number changes.
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
            var page = pdfDocument.startPage(pageInfo)
            var canvas: Canvas = page.canvas

            val titlePaint = Paint().apply {
                textSize = 18f
                isFakeBoldText = true
            }
            val bodyPaint = Paint().apply {
                textSize = 12f
            }
            val metaPaint = Paint().apply {
                textSize = 10f
                color = 0xFF666666.toInt()
            }

            var yPos = 40f
            val marginLeft = 40f
            val lineHeight = 16f
            // Page width minus the 40-point margin on each side gives 515 points, the width that
            // wrapText breaks lines to and that the divider line spans.
            val maxWidth = 595 - 80

            // タイトル
            canvas.drawText("通話録音レポート", marginLeft, yPos, titlePaint)
            yPos += 30f

            // メタデータ
            canvas.drawText("相手: ${recording.contactName ?: "不明"}", marginLeft, yPos, metaPaint)
            yPos += lineHeight
            canvas.drawText("電話番号: ${recording.phoneNumber ?: "不明"}", marginLeft, yPos, metaPaint)
            yPos += lineHeight
            canvas.drawText("日時: ${dateFormat.format(Date(recording.timestamp))}", marginLeft, yPos, metaPaint)
            yPos += lineHeight
            canvas.drawText("通話時間: ${formatDuration(recording.durationMs)}", marginLeft, yPos, metaPaint)
            yPos += lineHeight * 2

            // 区切り線
            canvas.drawLine(marginLeft, yPos, marginLeft + maxWidth, yPos, bodyPaint)
            yPos += lineHeight

            // 文字起こしテキスト（複数ページ対応）
            val text = recording.transcriptionText ?: "文字起こし未完了"
            // Wrapping happens once, up front, so the loop below only has to decide where pages
            // break.
            val lines = wrapText(text, bodyPaint, maxWidth.toFloat())

            for (line in lines) {
                // The check runs before each line is drawn. With 16-point lines the first body
                // line lands at y=166 on page one, so 40 lines fit there (166 to 790), and a new
                // page, starting at y=40, holds 48 lines (40 to 792).
                if (yPos > 800f) {
                    pdfDocument.finishPage(page)
                    pageNumber++
                    val newPageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
                    page = pdfDocument.startPage(newPageInfo)
                    canvas = page.canvas
                    yPos = 40f
                }
                canvas.drawText(line, marginLeft, yPos, bodyPaint)
                yPos += lineHeight
            }

            // The last page must be finished before writeTo, or the document cannot be written.
            pdfDocument.finishPage(page)

            FileOutputStream(file).use { fos ->
                pdfDocument.writeTo(fos)
            }
            // Closing happens only after a successful write; the catch block does the closing when
            // any step above throws.
            pdfDocument.close()

            Log.i(TAG, "PDFエクスポート完了: ${file.absolutePath}")
            ExportResult(success = true, filePath = file.absolutePath)
        } catch (e: Exception) {
            Log.e(TAG, "PDFエクスポート失敗", e)
            pdfDocument?.close()
            ExportResult(success = false, errorMessage = e.message)
        }
    }

    /**
     * WAV→M4A変換
     * MediaCodecを使用したAAC+MP4エンコーディング
     */
    suspend fun convertToM4a(wavPath: String): ExportResult = withContext(Dispatchers.IO) {
        // All three resources are nullable vars so the catch block can release whichever ones were
        // created before a failure.
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var inputStream: FileInputStream? = null
        try {
            val wavFile = File(wavPath)
            if (!wavFile.exists()) {
                return@withContext ExportResult(
                    success = false,
                    errorMessage = "入力ファイルが存在しません"
                )
            }

            // The output path comes from the input path by text replacement, so the M4A lands in
            // the WAV's own folder and not in the exports folder.
            val m4aPath = wavPath.replace(".wav", ".m4a")
            val m4aFile = File(m4aPath)

            // MediaCodecエンコーダー設定
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                16000,
                1
            ).apply {
                // The encoder is set up for 16 kHz mono AAC-LC at 64 kbps. The input data after
                // the header is read as 16-bit PCM at that rate and channel count.
                setInteger(MediaFormat.KEY_BIT_RATE, 64000)
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            }

            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            muxer = MediaMuxer(m4aPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()

            // WAVデータを読み込んでエンコード
            inputStream = FileInputStream(wavFile)
            // The first 44 bytes are skipped as a fixed-size WAV header. Everything after them is
            // fed to the encoder as raw samples.
            inputStream.skip(44) // WAVヘッダースキップ

            val bufferInfo = MediaCodec.BufferInfo()
            var trackIndex = -1
            var muxerStarted = false
            var inputDone = false
            var outputDone = false
            var bytesQueued = 0L
            val readBuffer = ByteArray(4096)

            // Runs until the encoder hands back its end-of-stream buffer, so the output still
            // queued in it after the last input is written too.
            while (!outputDone) {
                // After end of stream has been queued, no more input buffers are requested and the
                // loop only drains output.
                val inputBufferIndex = if (inputDone) -1 else encoder.dequeueInputBuffer(10000)
                if (inputBufferIndex >= 0) {
                    val inputBuffer = encoder.getInputBuffer(inputBufferIndex) ?: continue
                    // A read is capped at both the 4096-byte scratch buffer and the codec buffer's
                    // free space, so put never overflows the codec's input buffer.
                    val bytesRead = inputStream.read(readBuffer, 0, minOf(readBuffer.size, inputBuffer.remaining()))
                    // Each buffer is stamped with the time of its first sample (2 bytes a sample at
                    // 16 kHz).
                    val presentationTimeUs = bytesQueued * 1_000_000 / 32000
                    if (bytesRead > 0) {
                        inputBuffer.put(readBuffer, 0, bytesRead)
                        encoder.queueInputBuffer(inputBufferIndex, 0, bytesRead, presentationTimeUs, 0)
                        bytesQueued += bytesRead
                    } else {
                        // A read of zero or -1 means the file is exhausted. An empty buffer
                        // carrying the end-of-stream flag tells the encoder to flush what it still
                        // holds.
                        encoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    }
                }

                // The first dequeue waits up to 10 ms. Later ones in the inner loop use a zero
                // timeout, so the loop drains every output buffer that is ready and then returns
                // to feeding input.
                var outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000)
                while (outputBufferIndex >= 0) {
                    val outputBuffer = encoder.getOutputBuffer(outputBufferIndex)
                    // Samples are written only once the muxer has a track. Buffers that arrive
                    // before that are released without being written.
                    if (outputBuffer != null && muxerStarted && bufferInfo.size > 0) {
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo)
                    }
                    // Every dequeued output buffer is handed back to the codec, whether or not it
                    // was written, so the codec can reuse it.
                    encoder.releaseOutputBuffer(outputBufferIndex, false)

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true
                        break
                    }
                    outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)
                }

                // A negative index such as INFO_OUTPUT_FORMAT_CHANGED ends the inner loop. The
                // track is added from the encoder's output format at that point, because the muxer
                // can neither take a track nor start before it has the format.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !muxerStarted) {
                    trackIndex = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                    muxerStarted = true
                }
            }

            inputStream.close()
            encoder.stop()
            encoder.release()
            // MediaMuxer.stop throws if start was never called, so the muxer is stopped only once
            // a track was added; without one nothing was written and the conversion failed.
            if (muxerStarted) {
                muxer.stop()
            }
            muxer.release()
            // When no format ever arrived, this throws after the resources are released, and the
            // catch block turns the run into a failed result.
            check(muxerStarted) { "エンコーダーの出力形式を取得できませんでした" }

            Log.i(TAG, "M4A変換完了: $m4aPath")
            ExportResult(success = true, filePath = m4aPath)
        } catch (e: Exception) {
            Log.e(TAG, "M4A変換失敗", e)
            inputStream?.close()
            encoder?.release()
            muxer?.release()
            ExportResult(success = false, errorMessage = e.message)
        }
    }

    /**
     * 一括エクスポート（期間/タグごと）
     */
    suspend fun batchExport(
        startDate: Long? = null,
        endDate: Long? = null,
        tagId: Long? = null,
        format: String = "txt"
    ): List<ExportResult> = withContext(Dispatchers.IO) {
        // first() takes the repository's current list once, so recordings added while the export
        // runs are not included.
        val recordings = if (tagId != null) {
            recordingRepository.getRecordingsByTag(tagId).first()
        } else {
            recordingRepository.getAllRecordings().first()
        }

        // Both bounds are inclusive and either can be null. With startDate=1000 and endDate=2000,
        // timestamps 1000 and 2000 are kept and 2001 is dropped.
        val filtered = recordings.filter { recording ->
            (startDate == null || recording.timestamp >= startDate) &&
                    (endDate == null || recording.timestamp <= endDate)
        }

        Log.i(TAG, "一括エクスポート: ${filtered.size}件")

        // Exports run one after another, and results come back in the filtered order. Any format
        // other than "pdf" or "m4a" falls back to text. Exceptions from the repository reads above
        // are not caught here and reach the caller.
        filtered.map { recording ->
            when (format) {
                "pdf" -> exportToPdf(recording)
                "m4a" -> convertToM4a(recording.filePath)
                else -> exportToText(recording)
            }
        }
    }

    /**
     * The folder is created, along with any missing parents, the first time an export needs it.
     */
    private fun getExportDir(): File {
        return File(context.getExternalFilesDir(null), "exports").also {
            if (!it.exists()) it.mkdirs()
        }
    }

    /**
     * The name combines the timestamp to the second with the contact. Two exports of the same
     * recording in the same format get the same name.
     */
    private fun generateFileName(recording: Recording, extension: String): String {
        val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN).format(
            Date(recording.timestamp)
        )
        // Only the contact name is stripped of characters outside the regex word class. The phone
        // number is used as it is, and "unknown" is used when both are null.
        val name = recording.contactName?.replace(Regex("[^\\w]"), "")
            ?: recording.phoneNumber
            ?: "unknown"
        return "recording_${dateStr}_$name.$extension"
    }

    /**
     * For example, 3,725,000 ms gives hours=1, minutes=62%60=2 and seconds=3725%60=5, so
     * "1:02:05". 65,000 ms has zero hours and gives "1:05".
     */
    private fun formatDuration(ms: Long): String {
        val seconds = (ms / 1000) % 60
        val minutes = (ms / (1000 * 60)) % 60
        val hours = ms / (1000 * 60 * 60)
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }

    /**
     * Explicit newlines split the text into paragraphs. Each paragraph is then cut into the
     * longest prefixes that fit maxWidth when measured with the given paint.
     */
    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        val lines = mutableListOf<String>()
        val paragraphs = text.split("\n")
        for (paragraph in paragraphs) {
            // Empty paragraphs still add a line, so blank lines in the transcription take up
            // vertical space in the PDF.
            if (paragraph.isEmpty()) {
                lines.add("")
                continue
            }
            var remaining = paragraph
            while (remaining.isNotEmpty()) {
                // breakText measures forward and returns how many leading characters fit within
                // maxWidth. Those characters become one line, and the rest is measured again on
                // the next pass.
                val charCount = paint.breakText(remaining, true, maxWidth, null)
                lines.add(remaining.substring(0, charCount))
                remaining = remaining.substring(charCount)
            }
        }
        return lines
    }
}
