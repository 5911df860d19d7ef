/*
 * Holds one store product's listing data and a subscription flag, and derives the store's
 * product-type string from that flag.
 */
package org.selvitix.booksencyclopedia.shop

class InAppProduct {
    var sku: String? = null
    var storeName: String? = null
    var storeDescription: String? = null
    var price: String? = null
    var currencyIsoCode: String? = null
    var priceAmountMicros: Int = 0
    var isSubscription: Boolean = false

    /**
     * Computed on every read, so setting isSubscription to true makes this return "subs" at once.
     */
    val type: String
        get() = if (isSubscription) "subs" else "inapp"
}
