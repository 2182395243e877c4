/*
 * A Cancelable whose cancel does nothing and which never reports being canceled.
 */
package fi.selbenix.editions.internal;

import fi.selbenix.common.interfaces.Cancelable;

public final class ErrorCancelable implements Cancelable {
    @Override
    public void cancel() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
