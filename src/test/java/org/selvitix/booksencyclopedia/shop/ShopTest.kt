/*
 * Checks Purchase.build, InAppProduct.type and Shop.isAdFree against purchase data written as JSON
 * strings. The isAdFree test swaps Shop.billing for one that answers only the "inapp" type, which
 * is the type the product has by default. unpaid() restores the default billing after each test,
 * so later tests see no purchase.
 */
package org.selvitix.booksencyclopedia.shop

import com.android.vending.billing.Billing
import com.android.vending.billing.PlayBilling
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class ShopTest {
    /**
     * A whole purchase with every field set and purchaseToken last; only product and state vary.
     */
    private fun purchase(product: String, state: Int) = """{"orderId":"o1","packageName":"org.selvitix.booksencyclopedia",""" +
            """"productId":"$product","purchaseTime":5,"purchaseState":$state,"developerPayload":"d","purchaseToken":"t"}"""

    @After
    fun unpaid() {
        Shop.billing = PlayBilling
    }

    @Test
    fun buildReadsEveryFieldAndKeepsThoseReadBeforeAMissingOne() {
        val full = Purchase.build(purchase("ad_free", Purchase.PURCHASE_STATUS_REFUNDED))
        // All seven fields come back as written, so build reads every key whatever the state.
        assertEquals(listOf("o1", "org.selvitix.booksencyclopedia", "ad_free", 5L, 2, "d", "t"), with(full) {
            listOf(orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken)
        })
        // This data stops after purchaseState: the fields before it survive and purchaseToken
        // stays null.
        val partial = Purchase.build("""{"packageName":"p","productId":"ad_free","purchaseState":1}""")
        assertEquals("ad_free", partial.productId)
        assertEquals(Purchase.PURCHASE_STATUS_PURCHASED, partial.purchaseState)
        assertNull(partial.purchaseToken)
    }

    @Test
    fun typeTellsSubscriptionsFromOneTimeProducts() {
        assertEquals("inapp", InAppProduct().type)
        assertEquals("subs", InAppProduct().apply { isSubscription = true }.type)
    }

    @Test
    fun adFreeOnlyForAWholePurchasedAdFreePurchase() {
        fun paid(vararg data: String): Boolean {
            Shop.billing = object : Billing {
                override fun getPurchases(type: String) = if (type == "inapp") data.toList() else emptyList()
            }
            return Shop.isAdFree()
        }
        // The default billing holds no purchases, so the answer is false before any swap.
        assertFalse(Shop.isAdFree())
        assertFalse(paid(purchase("other", Purchase.PURCHASE_STATUS_PURCHASED)))
        assertFalse(paid(purchase("ad_free", Purchase.PURCHASE_STATUS_CANCELLED)))
        // Data without a purchaseToken is refused even for the right product.
        assertFalse(paid("""{"packageName":"p","productId":"ad_free","purchaseState":0}"""))
        // One matching purchase among others is enough, since isAdFree checks with any.
        assertTrue(paid(purchase("other", 0), purchase("ad_free", Purchase.PURCHASE_STATUS_PURCHASED)))
    }
}
