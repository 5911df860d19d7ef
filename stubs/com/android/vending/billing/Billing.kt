// Plain stand-in for Google Play billing, which can't be reached here: it gives the purchases that the store holds
// for this app as the store's purchase data (JSON strings), and it holds none, so the app is unpaid.
package com.android.vending.billing

interface Billing {
    /** The purchase data of every purchase of the given type ("inapp" or "subs"). */
    fun getPurchases(type: String): List<String>
}

object PlayBilling : Billing {
    override fun getPurchases(type: String): List<String> = emptyList()
}
