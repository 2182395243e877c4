/*
 * Callback contract for fetching all purchases: it reports either a failure or the fetched
 * purchase descriptions.
 */
package fi.selbenix.maggio.library.billing.operations;

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

public interface FetchAllPurchasesResult {
    void fetchFailed();
    void fetchedSuccessfully(InAppPurchaseDescriptions inAppPurchaseDescriptions);
}
