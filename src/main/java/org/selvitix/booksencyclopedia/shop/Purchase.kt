/*
 * Turns a purchase JSON string into a mutable record through the companion's build, and names
 * three state codes to compare with purchaseState.
 */
package org.selvitix.booksencyclopedia.shop

import org.json.JSONObject

class Purchase {
    var orderId: String? = null
    var packageName: String? = null
    var productId: String? = null
    var purchaseTime: Long = 0
    var purchaseState: Int = 0
    var purchaseToken: String? = null
    var developerPayload: String? = null

    companion object {
        /**
         * build stores purchaseState exactly as it appears in the JSON, without checking it
         * against these codes.
         */
        val PURCHASE_STATUS_PURCHASED = 0
        val PURCHASE_STATUS_CANCELLED = 1
        val PURCHASE_STATUS_REFUNDED = 2

        // Parses the purchase JSON; on a parse error the fields read so far are kept.
        fun build(purchaseData: String): Purchase {
            var result: Purchase? = null
            try {
                // Created before parsing starts, so a failure at any later step still returns an
                // object.
                result = Purchase()
                val json = JSONObject(purchaseData)
                // A missing orderId gives an empty string, while the get calls throw and stop
                // parsing at that field.
                result.orderId = json.optString("orderId")
                result.packageName = json.getString("packageName")
                result.productId = json.getString("productId")
                result.purchaseTime = json.getLong("purchaseTime")
                result.purchaseState = json.getInt("purchaseState")
                result.developerPayload = json.optString("developerPayload")
                result.purchaseToken = json.getString("purchaseToken")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result!!
        }
    }
}
