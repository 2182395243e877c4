/*
 * Models a product tag that is either a bare product name or an organization and product pair, and
 * parses the slash-separated text form.
 */
package fi.selbenix.editions.internal.provider

internal sealed class ProductTag {
    data class Product(val name: String) : ProductTag()
    data class OrgProduct(val org: String, val prod: String) : ProductTag()

    val organization: String
        get() = when (this) {
            is Product -> name
            is OrgProduct -> org
        }

    val product: String
        get() = when (this) {
            is Product -> name
            is OrgProduct -> prod
        }

    companion object {
        /**
         * One segment gives a Product whose name serves as both organization and product. More
         * segments give an OrgProduct from the first and last, so "a/b/c" becomes OrgProduct("a",
         * "c").
         */
        fun from(combined: String): ProductTag? {
            val splitted = combined.split("/")
            val organization = splitted.firstOrNull()
            val product = splitted.lastOrNull()

            if (organization != null) {
                return if (splitted.count() == 1) {
                    Product(organization)
                } else {
                    product?.let { OrgProduct(organization, it) }
                }
            }
            return null
        }
    }
}
