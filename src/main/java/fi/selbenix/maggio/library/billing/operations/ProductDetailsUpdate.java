/*
 * Queries the billing client for product details for a list of identifiers and reports the parsed
 * products to a listener. updateProductDetails builds one query entry per identifier and starts
 * the asynchronous query. Its callback goes through handleProductDetails, which parses the
 * response, reorders the products to match the requested identifiers, and posts success or failure
 * to the UI executor. An empty identifier list skips the query and calls the listener directly on
 * the calling thread.
 */
package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductDetailsUpdate {
    /**
     * Calls the listener directly on the current thread, unlike postSuccess, which goes through
     * the UI executor.
     */
    public static void productsUpdatedCallback(UpdateProductsResult resultListener, List<InAppBillingProduct> products) {
        notifyProductsUpdated(resultListener, products);
    }
    public static void handleProductDetailsCallback(ArrayList<String> productIdentifiers, UpdateProductsResult resultListener, BillingResult billingResult, List<ProductDetails> productDetailsList) {
        ProductDetailsUpdate.handleProductDetails(productIdentifiers, resultListener, billingResult, productDetailsList);
    }

    private static void notifyProductsUpdated(UpdateProductsResult resultListener, List<InAppBillingProduct> products) {
        resultListener.productsUpdated(products);
    }
    private static void handleProductDetails(ArrayList<String> productIdentifiers, UpdateProductsResult resultListener, BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // A null result from the parser counts as failure; any non-null list, even an empty one,
        // counts as success.
        List<InAppBillingProduct> products = ParseProductDetails.parseProductResult(billingResult.getResponseCode(), productDetailsList);

        if (products != null) {
            List<InAppBillingProduct> sortedProducts = sortProducts(productIdentifiers, products);
            postSuccess(resultListener, sortedProducts);
        } else {
            postFailure(resultListener);
        }
    }
    private static void postFailure(UpdateProductsResult resultListener) {
        // Listener calls are posted to the UI executor, so they run there rather than on the
        // billing callback's thread.
        ExecutorPool.INSTANCE.getUiExecutor().execute(resultListener::productUpdateFailed);
    }
    private static void postSuccess(UpdateProductsResult resultListener, List<InAppBillingProduct> products) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(() -> resultListener.productsUpdated(products));
    }
    // Orders the products to match the order of the requested identifiers.
    private static List<InAppBillingProduct> sortProducts(List<String> productIdentifiers, List<InAppBillingProduct> products) {
        List<InAppBillingProduct> sortedProducts = new ArrayList<>();
        // Example: requested [a, b, c] with parsed products [c, a] gives [a, c]. Identifiers
        // without a matching product are dropped, and only the first product matching each
        // identifier is kept.
        for (String productIdentifiersString : productIdentifiers) {
            for (InAppBillingProduct product : products) {
                if (productIdentifiersString.equals(product.identifier)) {
                    sortedProducts.add(product);
                    break;
                }
            }
        }
        return sortedProducts;
    }
    public static void updateProductDetails(BillingClient billingClient, String typeSubs, ArrayList<String> productIdentifiers, UpdateProductsResult resultListener) {
        // Empty input reports an empty list synchronously on the caller's thread, without querying
        // the billing client.
        if (productIdentifiers.isEmpty()) {
            resultListener.productsUpdated(Collections.emptyList());
            return;
        }
        Log.debug("Updating products:");
        for (String productIdentifier : productIdentifiers) {
            Log.debug(productIdentifier);
        }
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIdentifiers) {
            // Every identifier gets the same product type, typeSubs, so one call queries products
            // of a single type.
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(typeSubs)
                    .build();
            products.add(product);
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

        // The identifier list is captured so the callback can order the results by the original
        // request.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, list) -> ProductDetailsUpdate.handleProductDetailsCallback(productIdentifiers, resultListener, billingResult, list));
    }

    public interface UpdateProductsResult {
        void productsUpdated(List<InAppBillingProduct> products);
        void productUpdateFailed();
    }
}
