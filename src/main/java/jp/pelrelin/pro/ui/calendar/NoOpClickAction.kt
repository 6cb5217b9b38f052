/*
 * A click callback that does nothing, for places that require a handler.
 */
package jp.pelrelin.pro.ui.calendar

object NoOpClickAction : () -> Unit {
    override fun invoke() {
    }
}
