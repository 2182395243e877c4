package fi.selbenix.editions;

import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface EditionProductsProvider {
    /**
     * Retrieves the organization's various product offerings.
     *
     * @param callback the closure to run when the task completes.
     */
    void products(Function1<? super Result<List<EditionsProduct>>, Unit> callback);
}
