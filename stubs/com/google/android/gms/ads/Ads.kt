// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves and which is
// not rebuilt: there is no ad network here, so every load reports a failure (no fill) on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}

private fun failLater(listener: AdListener?) {
    Handler(Looper.getMainLooper()).post { listener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) }
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = failLater(adListener)
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false

    fun show() {}

    fun loadAd(request: AdRequest) = failLater(adListener)
}
