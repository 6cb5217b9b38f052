/*
 * Holds the outcome of one recording: its file, duration, audio source and sample rate.
 */
package jp.pelrelin.pro.service

import java.io.File

data class RecordingResult(
    val file: File,
    val durationMs: Long,
    val audioSource: String,
    val sampleRate: Int
)
