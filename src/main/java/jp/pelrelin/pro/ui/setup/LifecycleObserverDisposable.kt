/*
 * Implements the result a Compose DisposableEffect returns, so that leaving the composition
 * unregisters the given lifecycle observer from its owner.
 */
package jp.pelrelin.pro.ui.setup

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// -------------------------------------------------------------------------
// 破棄時に Lifecycle のオブザーバーを外す DisposableEffectResult
// -------------------------------------------------------------------------
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same observer instance that was added, or it stays registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
