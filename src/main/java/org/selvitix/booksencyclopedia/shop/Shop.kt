package org.selvitix.booksencyclopedia.shop

import com.android.vending.billing.Billing
import com.android.vending.billing.PlayBilling

object Shop {
    const val SKU_AD_FREE = "ad_free"

    /** Where the purchases come from: the store; only the tests hand in another. */
    internal var billing: Billing = PlayBilling

    /**
     * True only for a purchase of the ad-free product in state purchased. purchaseToken is read last, so a purchase
     * whose data stopped early, with its state left at the default, has none and does not count.
     */
    fun isAdFree(): Boolean {
        val product = InAppProduct().apply { sku = SKU_AD_FREE }
        return billing.getPurchases(product.type).map { Purchase.build(it) }.any {
            it.productId == product.sku && it.purchaseState == Purchase.PURCHASE_STATUS_PURCHASED && it.purchaseToken != null
        }
    }
}
