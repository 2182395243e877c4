package fi.selbenix.common.rx

import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

/**
 * Helper function to dispose the disposable by adding it to the given container.
 * Example:
 *
 * download().subscribe().disposeIn(disposables)
 */
fun Disposable.disposeIn(cd: DisposableContainer) {
    cd.add(this)
}

/**
 * Helper function to remove unused return value warnings.
 */
fun Disposable.ignoreDisposable() {
}
