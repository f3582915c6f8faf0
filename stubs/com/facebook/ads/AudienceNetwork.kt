// Stand-in for Meta Audience Network, an ad service that cannot be reached here: only the members
// AdManager calls. Every load is answered with onAdLoaded on the main thread.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

interface Ad {
    fun destroy()
}

class AdError(val errorMessage: String)

interface AdListener {
    fun onError(ad: Ad?, adError: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad?)
    fun onInterstitialDismissed(ad: Ad?)
}

object AudienceNetworkAds {
    /**
     * In this stub this does nothing, unlike Audience Network, whose initialize starts the SDK.
     */
    fun initialize(context: Context) {}
}

enum class AdSize(val height: Int) { BANNER_HEIGHT_50(50) }

class LoadAdConfig<L : AdListener>(val listener: L?) {
    class Builder<L : AdListener> {
        private var listener: L? = null
        fun withAdListener(listener: L) = apply { this.listener = listener }
        fun build() = LoadAdConfig(listener)
    }
}

private val mainHandler = Handler(Looper.getMainLooper())

class AdView(context: Context, placementId: String, adSize: AdSize) : View(context), Ad {
    private var listener: AdListener? = null

    init {
        minimumHeight = (adSize.height * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.LTGRAY)
    }

    fun buildLoadAdConfig() = LoadAdConfig.Builder<AdListener>()

    fun loadAd(config: LoadAdConfig<AdListener>) {
        listener = config.listener
        mainHandler.post { listener?.onAdLoaded(this) }
    }

    override fun destroy() {
        listener = null
    }
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    var isAdLoaded = false
        private set

    fun buildLoadAdConfig() = LoadAdConfig.Builder<InterstitialAdListener>()

    fun loadAd(config: LoadAdConfig<InterstitialAdListener>) {
        listener = config.listener
        mainHandler.post {
            listener?.let {
                isAdLoaded = true
                it.onAdLoaded(this)
            }
        }
    }

    /**
     * Puts nothing on screen: unlike Audience Network's full-screen interstitial, this only calls
     * onInterstitialDisplayed before returning.
     */
    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        listener?.onInterstitialDisplayed(this)
        return true
    }

    override fun destroy() {
        listener = null
        isAdLoaded = false
    }
}
