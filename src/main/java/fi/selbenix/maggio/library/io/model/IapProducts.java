/*
 * Gson model of in-app purchase settings: a single product identifier, a bundle product, a
 * purchases description, subscription groups listing product identifiers, and subscription product
 * entries with kind, identifier, auto-renewal flag, month count and product tags.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {

    @SerializedName("single_product_id")
    public String singleProductIdentifier;

    @SerializedName("bundle_product")
    public String bundleProduct;

    @SerializedName("purchases_description")
    public String purchasesDescription;

    @SerializedName("subscription_groups")
    public SubscriptionGroup[] subscriptionGroups;

    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;

    public static class SubscriptionGroup {
        @SerializedName("product_ids")
        public String[] productIds;
    }

    public static class SubscriptionProduct {
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;
        @SerializedName("product_tags")
        public String[] productTags;

        /**
         * Arrays.toString prints null for an absent tag array instead of throwing.
         */
        @Override public String toString() {
            return "SubscriptionProducts{" + "kind='" + kind + '\'' + ", identifier='" + identifier
                    + '\'' + ", autorenewing=" + autorenewing + ", months=" + months
                    + ", productTags=" + Arrays.toString(productTags) + '}';
        }
    }

    /**
     * Includes only the single and bundle product identifiers; the description and both arrays are
     * left out.
     */
    @Override public String toString() {
        return "IapProducts {" + "singleProductIdentifier=" + singleProductIdentifier
                + ", bundleProduct='" + bundleProduct + '\'' + '}';
    }
}
