package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate;
import fi.selbenix.maggio.library.billing.operations.PurchasePreCheckResult;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class to manage in-app purchases (determine available products, making purchases, restoring purchases, etc.).
 * Uses its {@link #mEvents} interface to indicate to clients what it does with the results that it brings back.
 */
public class PurchaseManager {
    private final String mSingleProductIdentifier;
    private final String mBundleProductIdentifier;
    private final String[] mSubscriptionProductIdentifiers;
    @Nullable
    private BillingServiceConnector mBillingServiceConnector;
    @Nullable
    private Activity mActivity;
    /**
     * Remembers which product was being purchased (or subscribed to) at the time of
     * {@link #mBillingServiceConnector}{@link BillingServiceConnector#startPurchase startPurchase}
     * or {@link #mBillingServiceConnector}{@link BillingServiceConnector#startSubscriptionUpdate startSubscriptionUpdate}.
     * <p>
     * If a purchase is not in progress, the value is {@code null}.
     * <p>
     * It is also used in {@link #processPurchase} to handle callbacks that come with {@code null} purchases
     * and an error code while a purchase is in progress.
     */
    @Nullable
    private InAppBillingProduct mActivePurchase;
    @Nullable
    private Events mEvents;

    public PurchaseManager(@NonNull Activity activity, @Nullable String singleProductIdentifier, @Nullable String bundleProductIdentifier, @Nullable String[] subscriptionProducts, @Nullable Events events) {
        mActivity = activity;
        mSingleProductIdentifier = singleProductIdentifier;
        mBundleProductIdentifier = bundleProductIdentifier;
        mSubscriptionProductIdentifiers = subscriptionProducts;
        mEvents = events;
        mBillingServiceConnector = new BillingServiceConnector(mActivity, this::processPurchase);

        updateSingleProducts();
        updateSubscriptionProducts();
    }

    @NonNull
    private ArrayList<String> getSingleIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();
        if (mSingleProductIdentifier != null) {
            identifiers.add(mSingleProductIdentifier);
        }
        if (mBundleProductIdentifier != null) {
            identifiers.add(mBundleProductIdentifier);
        }
        return identifiers;
    }

    private void postEvent(EventsRunnable runnable) {
        if (mEvents != null) {
            runnable.run(mEvents);
        }
    }

    private void processPurchase(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        boolean purchaseError = mActivePurchase != null && purchases == null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK;
        if (!purchaseMatchesExpectedPurchase(purchases) && !purchaseError) {
            // Ignore updates that are not about the purchase started here, unless it failed without any purchases.
            return;
        }
        processPurchaseResult(billingResult);
        mActivePurchase = null;
    }

    private void processPurchaseResult(BillingResult billingResult) {
        PurchasePreCheckResult purchaseCheckResult = PurchasePreCheckResult.Companion.preCheckPurchaseResult(billingResult);
        switch (purchaseCheckResult) {
            case OK:
            case ITEM_ALREADY_OWNED:
                fetchAllPurchases(new FetchAllPurchasesResult() {
                    @Override
                    public void fetchFailed() {
                        postEvent(Events::onPurchaseFailed);
                    }

                    @Override
                    public void fetchedSuccessfully(@NonNull InAppPurchaseDescriptions purchaseDescriptions) {
                        postEvent(events -> events.onPurchaseCompleted(purchaseDescriptions));
                    }
                });
                break;
            case CANCELED:
                postEvent(Events::onPurchaseCanceled);
                break;
            default:
                postEvent(Events::onPurchaseFailed);
                break;
        }
    }

    private boolean purchaseMatchesExpectedPurchase(@Nullable List<Purchase> purchases) {
        if (mActivePurchase == null) {
            return false;
        }
        if (purchases == null) {
            return false;
        }
        if (purchases.size() != 1) {
            // Only an update for the single product being purchased is expected here.
            return false;
        }

        final Purchase purchase = purchases.get(0);
        List<String> products = purchase.getProducts();
        if (products.size() != 1) {
            return false;
        }
        return products.get(0).equals(mActivePurchase.identifier);
    }

    private void updateSingleProducts() {
        if (mBillingServiceConnector == null) return;
        ArrayList<String> strings = getSingleIdentifiers();
        if (strings.size() > 0) {
            postEvent(Events::onSingleProductsUpdating);
            mBillingServiceConnector.updateProductDetails(BillingClient.ProductType.INAPP, strings, new ProductDetailsUpdate.UpdateProductsResult() {
                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for product.");
                    postEvent(Events::onSingleProductsFailed);
                }

                @Override
                public void productsUpdated(@NonNull List<InAppBillingProduct> productDetails) {
                    for (InAppBillingProduct product : productDetails) {
                        if (product.identifier.equals(mBundleProductIdentifier)) {
                            product.setBundleProduct(true);
                        }
                    }
                    postEvent(events -> events.onSingleProductsReceived(productDetails));
                }
            });
        }
    }

    private void updateSubscriptionProducts() {
        if (mBillingServiceConnector == null) return;
        if (mSubscriptionProductIdentifiers == null) return;

        postEvent(Events::onSubscriptionProductsUpdating);

        ArrayList<String> products = new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers));
        mBillingServiceConnector.updateProductDetails(BillingClient.ProductType.SUBS, products, new ProductDetailsUpdate.UpdateProductsResult() {
            @Override
            public void productUpdateFailed() {
                Log.error("Couldn't get info for subscription products.");
                postEvent(Events::onSubscriptionProductsFailed);
            }

            @Override
            public void productsUpdated(@NonNull List<InAppBillingProduct> productDetails) {
                postEvent(events -> events.onSubscriptionProducts(productDetails));
            }
        });
    }

    /**
     * Releases all resources held by the purchase manager. The object should no longer be used after this is called.
     */
    public void dispose() {
        mBillingServiceConnector.dispose();
        mBillingServiceConnector = null;
        mActivity = null;
        mEvents = null;
    }

    /**
     * Fetches the list of previous purchases and subscriptions.
     */
    public void fetchAllPurchases(FetchAllPurchasesResult fetchAllPurchasesResult) {
        if (mBillingServiceConnector == null) return;

        mBillingServiceConnector.fetchAllPurchases(fetchAllPurchasesResult);
    }

    /**
     * Makes a purchase.
     *
     * @param product which product to purchase
     */
    @SuppressLint("CheckResult")
    public void purchase(InAppBillingProduct product) {
        if (mBillingServiceConnector == null || mActivity == null || mEvents == null) return;

        mEvents.onStartPurchase(product);

        mBillingServiceConnector.startPurchase(mActivity, product).subscribe((success, throwable) -> {
            if (success) {
                mActivePurchase = product;
                mEvents.onPurchaseStarted();
            } else {
                mEvents.onStartPurchaseFailed();
            }
        });
    }

    /**
     * Restores the purchases or subscriptions.
     */
    public void restorePurchases() {
        postEvent(Events::onRestoreStarted);
        fetchAllPurchases(new FetchAllPurchasesResult() {
            @Override
            public void fetchFailed() {
                postEvent(Events::onRestoreFailed);
            }

            @Override
            public void fetchedSuccessfully(@NonNull InAppPurchaseDescriptions purchaseDescriptions) {
                postEvent(events -> events.onRestoreCompleted(purchaseDescriptions));
            }
        });
    }

    @SuppressLint("CheckResult")
    public void updateSubscription(InAppBillingProduct product, String oldPurchaseToken) {
        if (mBillingServiceConnector == null || mActivity == null || mEvents == null) return;
        mEvents.onStartPurchase(product);

        mBillingServiceConnector.startSubscriptionUpdate(mActivity, product, oldPurchaseToken).subscribe((success, throwable) -> {
            if (success) {
                mActivePurchase = product;
                mEvents.onPurchaseStarted();
            } else {
                mEvents.onStartPurchaseFailed();
            }
        });
    }

    @SuppressWarnings("unused")
    public interface Events {
        /**
         * Called immediately after a purchase of {@code product} is requested.
         */
        void onStartPurchase(@NonNull InAppBillingProduct product);

        /**
         * Called when a purchase has failed to hand off.
         */
        void onStartPurchaseFailed();

        /**
         * Called when user has cancelled purchase.
         */
        void onPurchaseCanceled();

        /**
         * Called after a purchase (subscribe) has been completed successfully.
         */
        void onPurchaseCompleted(@NonNull InAppPurchaseDescriptions purchaseDescriptions);

        /**
         * Called after a purchase has failed or the list of purchases could not be fetched after it.
         */
        void onPurchaseFailed();

        /**
         * Called after a purchase request has been sent.
         */
        void onPurchaseStarted();

        /**
         * Called when attempting restore of previous purchases has completed successfully.
         */
        void onRestoreCompleted(@NonNull InAppPurchaseDescriptions purchaseDescriptions);

        /**
         * Called when attempting restore of previous purchases has failed.
         */
        void onRestoreFailed();

        /**
         * Called when attempting restore of previous purchases has started.
         */
        void onRestoreStarted();

        /**
         * Called when update of single products has failed.
         */
        void onSingleProductsFailed();

        /**
         * Called when new product data has been received.
         *
         * @param products updated products
         */
        void onSingleProductsReceived(@NonNull List<InAppBillingProduct> products);

        /**
         * Called when update of single products has started.
         */
        void onSingleProductsUpdating();

        /**
         * Called when update of subscription products has been started.
         */
        void onSubscriptionProductsUpdating();

        /**
         * Called when update of subscription products has failed.
         */
        void onSubscriptionProductsFailed();

        /**
         * Called when new product data has been received.
         *
         * @param subscriptionsData subscription data
         */
        void onSubscriptionProducts(@NonNull List<InAppBillingProduct> subscriptionsData);

    }

    public interface EventsRunnable {
        void run(@NonNull Events events);
    }
}
