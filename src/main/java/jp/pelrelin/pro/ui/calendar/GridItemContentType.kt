/*
 * Maps a grid index to the content type of the item at that index.
 */
package jp.pelrelin.pro.ui.calendar

class GridItemContentType(val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
