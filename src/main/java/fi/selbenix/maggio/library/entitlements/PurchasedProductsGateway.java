/*
 * Read and write access to the stored descriptions of purchased in-app products.
 */
package fi.selbenix.maggio.library.entitlements;

public interface PurchasedProductsGateway {
    InAppPurchaseDescriptions getPurchasedProducts();
    void setPurchasedProducts(InAppPurchaseDescriptions inAppPurchaseDescriptions);
}
