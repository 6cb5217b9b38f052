/*
 * Wraps the view model's addBookmark as a (position, label) function value, forwarding both
 * arguments unchanged.
 */
package jp.pelrelin.pro.ui.detail

private class AddBookmarkReference(private val viewModel: RecordingDetailViewModel) : (Long, String) -> Unit {
    override fun invoke(position: Long, label: String) = viewModel.addBookmark(position, label)
}
