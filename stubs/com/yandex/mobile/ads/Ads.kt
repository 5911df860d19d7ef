// Plain stand-in for Yandex Mobile Ads (com.yandex.mobile.ads), which no registry here serves and which is not
// rebuilt: there is no ad network here, so every load reports a failure (no fill) on the main thread.
package com.yandex.mobile.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Views and interstitials keep their listener but ignore the block id, size and request; every
 * loadAd posts a "no fill" failure to the listener on the main thread, isLoaded stays false and
 * show() does nothing.
 */
class AdSize private constructor() {
    companion object {
        @JvmField
        val BANNER_320x100 = AdSize()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdRequestError(val description: String) {
    override fun toString() = description
}

private fun failLater(fail: (AdRequestError) -> Unit) {
    Handler(Looper.getMainLooper()).post { fail(AdRequestError("no fill")) }
}

interface AdEventListener {
    fun onAdLoaded()
    fun onAdClosed()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdLeftApplication()
    fun onAdOpened()
}

interface InterstitialEventListener {
    fun onInterstitialLoaded()
    fun onInterstitialDismissed()
    fun onInterstitialFailedToLoad(error: AdRequestError?)
    fun onAdOpened()
    fun onAdClosed()
    fun onAdLeftApplication()
    fun onInterstitialShown()
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var listener: AdEventListener? = null

    fun setBlockId(blockId: String) {}

    fun setAdSize(size: AdSize) {}

    fun setAdEventListener(listener: AdEventListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) = failLater { listener?.onAdFailedToLoad(it) }
}

class InterstitialAd(context: Context) {
    private var listener: InterstitialEventListener? = null
    val isLoaded = false

    fun setBlockId(blockId: String) {}

    fun setInterstitialEventListener(listener: InterstitialEventListener) {
        this.listener = listener
    }

    fun show() {}

    fun loadAd(request: AdRequest) = failLater { listener?.onInterstitialFailedToLoad(it) }
}
