/*
 * A key function that returns null for every item, whatever its value.
 */
package jp.pelrelin.pro.ui.calendar

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
