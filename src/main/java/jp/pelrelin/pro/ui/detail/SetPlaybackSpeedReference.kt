/*
 * Wraps setPlaybackSpeed as a (Float) function value, passing the speed through unchanged.
 */
package jp.pelrelin.pro.ui.detail

private class SetPlaybackSpeedReference(private val viewModel: RecordingDetailViewModel) : (Float) -> Unit {
    override fun invoke(speed: Float) = viewModel.setPlaybackSpeed(speed)
}
