/*
 * Draws a waveform as a row of rounded vertical bars and reads a 16-bit WAV file into the 0..1
 * amplitude list that feeds it. extractAmplitudes runs on the IO dispatcher, keeps every step-th
 * sample's magnitude and divides all by the largest one.
 */
package jp.pelrelin.pro.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

/**
 * Draws a waveform from pre-extracted amplitude data.
 * @param amplitudes list of normalized 0f..1f values
 * @param currentProgress 0f..1f playback progress (shows where we are)
 */
@Composable
fun WaveformView(
    amplitudes: List<Float>,
    currentProgress: Float = 0f,
    modifier: Modifier = Modifier,
    activeColor: Color = MaterialTheme.colorScheme.primary,
    inactiveColor: Color = MaterialTheme.colorScheme.surfaceVariant,
) {
    Canvas(modifier = modifier.fillMaxWidth().height(80.dp)) {
        // With no amplitudes nothing is drawn, which also keeps amplitudes.size - 1 from going
        // negative below.
        if (amplitudes.isEmpty()) return@Canvas

        val barWidth   = 3.dp.toPx()
        val barGap     = 1.dp.toPx()
        val totalBarW  = barWidth + barGap
        // Bars sit 4dp apart, so a 400px-wide canvas at density 1 holds 100 bars.
        val barCount   = (size.width / totalBarW).toInt()
        val centerY    = size.height / 2f
        // With 200 amplitudes and 100 bars, step is 2, so bar i reads amplitude 2i.
        val step       = amplitudes.size.toFloat() / barCount
        val progressIdx = (barCount * currentProgress).toInt()

        for (i in 0 until barCount) {
            val ampIdx = (i * step).toInt().coerceIn(0, amplitudes.size - 1)
            val amp    = amplitudes[ampIdx].coerceIn(0f, 1f)
            // A full amplitude fills 80% of the height, and silence still shows a 2dp bar.
            val barH   = (size.height * amp * 0.8f).coerceAtLeast(2.dp.toPx())
            // The stroke is centered on x, so this places the bar in the middle of its 3dp slot.
            val x      = i * totalBarW + barWidth / 2f

            // The comparison is inclusive, so at progress 0 the first bar is already active.
            val color  = if (i <= progressIdx) activeColor else inactiveColor

            drawLine(
                color       = color,
                start       = Offset(x, centerY - barH / 2f),
                end         = Offset(x, centerY + barH / 2f),
                strokeWidth = barWidth,
                cap         = StrokeCap.Round
            )
        }
    }
}

/**
 * Reads a WAV byte stream and returns ~[targetSamples] amplitude values (0..1).
 * Skips the 44-byte WAV header.
 */
suspend fun extractAmplitudes(
    filePath: String,
    targetSamples: Int = 200
): List<Float> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    try {
        val file = java.io.File(filePath)
        if (!file.exists()) return@withContext emptyList()

        val input = java.io.FileInputStream(file)
        input.skip(44) // skip WAV header

        val totalBytes  = file.length() - 44
        val bytesPerPCM = 2 // 16-bit
        val totalPCM    = totalBytes / bytesPerPCM
        // For example, 1,000,000 samples and 200 targets keep every 5000th sample, and files with
        // fewer samples than targets keep every sample.
        val step        = (totalPCM / targetSamples).coerceAtLeast(1)

        val amplitudes = mutableListOf<Float>()
        // Starting at 1 means a silent file divides by 1, never by zero.
        var maxAmp     = 1f

        val buf = ByteArray(2)
        var pcmIdx = 0L
        while (input.read(buf) == 2) {
            if (pcmIdx % step == 0L) {
                // The low byte is masked and the high byte shifted, so bytes 0x00, 0x80 give
                // -32768 after toShort and a magnitude of 32768.
                val sample = (buf[0].toInt() and 0xFF) or (buf[1].toInt() shl 8)
                val amp    = kotlin.math.abs(sample.toShort().toFloat())
                amplitudes += amp
                if (amp > maxAmp) maxAmp = amp
            }
            pcmIdx++
            if (amplitudes.size >= targetSamples) break
        }
        input.close()

        // Normalize to 0..1
        amplitudes.map { it / maxAmp }
    } catch (e: Exception) {
        // Any exception yields an empty list, which WaveformView draws as nothing.
        emptyList()
    }
}
