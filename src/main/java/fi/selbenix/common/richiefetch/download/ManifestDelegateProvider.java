/*
 * Adapts a Delegate to the ManifestProvider interface by forwarding start, with its completion,
 * and cancel unchanged to the delegate given at construction.
 */
package fi.selbenix.common.richiefetch.download;

public class ManifestDelegateProvider implements ManifestProvider {
    public interface Delegate {
        void start(ManifestProvider.Completion completion);
        void cancel();
    }

    private final Delegate mDelegate;

    public ManifestDelegateProvider(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void cancel() {
        mDelegate.cancel();
    }

    @Override
    public void start(Completion completion) {
        mDelegate.start(completion);
    }
}
