/*
 * Contract for supplying the full collection of simple in-app product records.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.billing.SimpleIapProduct;

import java.util.Collection;

public interface PurchaseInfoProvider {
    Collection<SimpleIapProduct> getAllProducts();
}
