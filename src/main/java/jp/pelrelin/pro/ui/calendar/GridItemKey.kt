/*
 * Maps a grid index to a key computed from the item at that index.
 */
package jp.pelrelin.pro.ui.calendar

class GridItemKey(val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
