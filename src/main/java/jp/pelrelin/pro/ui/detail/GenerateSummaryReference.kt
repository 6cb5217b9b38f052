/*
 * Wraps the view model's generateSummary as a no-argument function value that forwards every call.
 */
package jp.pelrelin.pro.ui.detail

private class GenerateSummaryReference(private val viewModel: RecordingDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.generateSummary()
}
