/*
 * Holds one audio source's recording test outcome, with amplitudes defaulting to zero and no
 * error.
 */
package jp.pelrelin.pro.ui.setup

data class AudioTestResultUi(
    val sourceName: String,
    val isAvailable: Boolean,
    val averageAmplitude: Double = 0.0,
    val peakAmplitude: Int = 0,
    val errorMessage: String? = null
)
