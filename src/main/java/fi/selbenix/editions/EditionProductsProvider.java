package fi.selbenix.editions;

import kotlin.jvm.functions.Function1;

public interface EditionProductsProvider {
    /**
     * Retrieves the organization's various product offerings.
     *
     * @param callback the closure to run when the task completes.
     */
    void products(Function1 callback);
}
