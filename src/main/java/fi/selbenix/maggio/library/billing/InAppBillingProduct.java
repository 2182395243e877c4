/*
 * Wraps a Play Billing ProductDetails in a value object holding the product's id, type, display
 * price, micros price, currency, title and description. The price comes from the one-time offer if
 * there is one, and otherwise from the first pricing phase of the first subscription offer.
 * Analytics helpers map the type plus a mutable bundle flag to a category string and turn micros
 * into a two-decimal amount. Equality and hashing cover only the descriptive fields, not the offer
 * token, ProductDetails or bundle flag.
 */
package fi.selbenix.maggio.library.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.math.BigDecimal;
import java.util.List;

/**
 * POJO to contain all the needed data relating to an In App Product
 */
public class InAppBillingProduct {

    @NonNull
    public final String identifier;
    @NonNull
    public final String type;
    @NonNull
    public final String price;
    public final long priceAmountMicros;
    @NonNull
    public final String priceCurrencyCode;
    /**
     * Null for one-time products; otherwise the token of the first subscription offer, the same
     * offer the price was read from.
     */
    public final String subscriptionOfferToken;
    @NonNull
    public final String title;
    public final ProductDetails productDetails;
    @NonNull
    public final String description;
    /**
     * The only mutable field, set after construction; it is left out of equals and hashCode, so
     * toggling it does not change equality or hashing.
     */
    private boolean mIsBundleProduct;

    public InAppBillingProduct(ProductDetails productDetails) {
        this.identifier = productDetails.getProductId();
        this.type = productDetails.getProductType();
        final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
        if (oneTimePurchaseOfferDetails != null) {
            this.price = oneTimePurchaseOfferDetails.getFormattedPrice();
            this.priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
            this.priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            this.subscriptionOfferToken = null;
        } else if (productDetails.getSubscriptionOfferDetails() != null) {
            List<ProductDetails.SubscriptionOfferDetails> details = productDetails.getSubscriptionOfferDetails();
            // Takes index 0 of both the offer list and the phase list, so an empty list throws
            // IndexOutOfBoundsException here.
            ProductDetails.SubscriptionOfferDetails offerDetails = details.get(0);
            ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
            this.price = pricingPhase.getFormattedPrice();
            this.priceAmountMicros = pricingPhase.getPriceAmountMicros();
            this.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
            this.subscriptionOfferToken = offerDetails.getOfferToken();
        } else {
            // Reached when the details carry neither a one-time offer nor a subscription offer
            // list.
            throw new IllegalStateException("no valid products");
        }
        this.title = productDetails.getTitle();
        this.description = productDetails.getDescription();
        this.productDetails = productDetails;
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    public void setBundleProduct(boolean isBundleProduct) {
        mIsBundleProduct = isBundleProduct;
    }

    /**
     * Returns the type of this product, represented as an Analytics category to match other platforms.
     */
    @NonNull
    public String getTypeForAnalytics() {
        switch (type) {
            case BillingClient.ProductType.INAPP:
                // The bundle flag only splits INAPP products; subscriptions report "subscription"
                // whatever the flag says.
                if (isBundleProduct()) {
                    return "bundle";
                }
                return "single";
            case BillingClient.ProductType.SUBS:
                return "subscription";
            default:
                throw new IllegalStateException("unknown product type");
        }
    }

    public BigDecimal getPriceForAnalytics() {
        // Divides to two decimals with half-even rounding, e.g. 1990000 micros gives 1.99, and
        // 1995000 gives 1.995, which rounds to 2.00.
        return new BigDecimal(this.priceAmountMicros).divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_EVEN);
    }

    @Override
    public String toString() {
        return "InAppBillingProduct{" + "identifier='" + identifier + '\'' + ", type='" + type + '\'' + ", price='" + price + '\'' + ", priceAmountMicros='" + priceAmountMicros + '\'' + ", priceCurrencyCode='" + priceCurrencyCode + '\'' + ", title='" + title + '\'' + ", description='" + description + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InAppBillingProduct that = (InAppBillingProduct) o;

        if (priceAmountMicros != that.priceAmountMicros) return false;
        if (!identifier.equals(that.identifier)) return false;
        if (!type.equals(that.type)) return false;
        if (!price.equals(that.price)) return false;
        if (!priceCurrencyCode.equals(that.priceCurrencyCode)) return false;
        if (!title.equals(that.title)) return false;
        return description.equals(that.description);
    }

    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        // Folds the 64-bit micros into an int by XORing its high and low halves, the same result
        // as Long.hashCode.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }

    /**
     * Reads the stored ProductDetails rather than the type field; returns true only for a
     * non-null, non-empty subscription offer list.
     */
    public boolean isSubscription() {
        List<ProductDetails.SubscriptionOfferDetails> details = productDetails.getSubscriptionOfferDetails();
        if (details == null) return false;
        return details.size() > 0;
    }
}
