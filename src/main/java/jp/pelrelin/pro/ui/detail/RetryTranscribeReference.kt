/*
 * Wraps the view model's onRetryTranscribe as a no-argument function value that forwards every
 * call.
 */
package jp.pelrelin.pro.ui.detail

private class RetryTranscribeReference(private val viewModel: RecordingDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.onRetryTranscribe()
}
