package fi.selbenix.editions;

import android.content.Context;
import android.content.Intent;

import fi.selbenix.common.interfaces.Cancelable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface EditionPresenter {
    /**
     * Downloads the given edition in it's entirety to local storage.
     *
     * @param edition the edition to download
     * @param downloadListener the listener to receive updates on the download progress.
     * @return <code>Cancelable</code> instance that can be used to cancel the download.
     */
    Cancelable downloadEdition(Edition edition, DownloadProgressListener downloadListener);

    /**
     * Opens the given edition and presents it to the user.
     *
     * @param edition the edition to open.
     * @param context The context to launch the intent to open the edition with
     * @param callback Closure that is called with either the result [Uri]) or an [Error].
     */
    void openEdition(Edition edition, Context context, Function1<? super OpenError, Unit> callback);

    /**
     * Open the given edition to the given page index and presents it to the user.
     *
     * @param edition the edition to open.
     * @param context The context to launch the intent to open the edition with
     * @param pageIndex index of the page to open.
     * @param callback Closure that is called with either the result [Uri]) or an [Error].
     */
    void openEdition(Edition edition, Context context, int pageIndex, Function1<? super OpenError, Unit> callback);

    /**
     * Generate the [Intent] to open the given edition with.
     *
     * @param edition the edition to generate the [Intent] for.
     * @param callback callback that is passed either the [Intent] or an [Error].
     */
    void getOpenEditionIntent(Edition edition, Function2<? super Intent, ? super OpenError, Unit> callback);

    /**
     * Get the [Intent] to open the given edition, at the given page.
     *
     * @param edition edition for which to generate the [Intent].
     * @param pageIndex index of the page at which the edition should be opened at.
     * @param callback callback that is passed either the [Intent] or an [Error].
     */
    void getOpenEditionIntent(Edition edition, int pageIndex, Function2<? super Intent, ? super OpenError, Unit> callback);
}
