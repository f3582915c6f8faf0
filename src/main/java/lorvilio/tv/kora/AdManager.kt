/*
 * Loads Meta Audience Network banner and interstitial ads after delays read from
 * RemoteConfigManager, and places the banner into the supplied container. loadAds is the entry
 * point. It checks the master switch, then each schedule method posts a Runnable on a main-looper
 * Handler. When that Runnable fires, the matching load method builds a fresh ad object with a
 * listener that reacts to the result. The two ad fields and their pending Runnables are shared
 * state, so destroy cancels any pending loads and releases both ads when the host goes away.
 */
package lorvilio.tv.kora

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class AdManager(private val context: Context, private val bannerContainer: FrameLayout) {

    /**
     * Each flag, delay and placement ID is read from this object at the moment it is needed, not
     * copied at construction.
     */
    private val configManager = RemoteConfigManager.getInstance(context)
    /**
     * Bound to the main looper, so the delayed load Runnables run on the main thread, where the ad
     * objects are created.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * The current banner, destroyed and replaced on each load and added to bannerContainer only
     * after it reports loaded.
     */
    private var bannerAd: AdView? = null
    /**
     * The current interstitial; the load listener checks this field, not its ad parameter, before
     * showing.
     */
    private var interstitialAd: InterstitialAd? = null
    
    /**
     * Kept so a reschedule or destroy can remove the pending callback; without it, a second
     * loadAds call would leave two loads queued.
     */
    private var bannerRunnable: Runnable? = null
    private var interstitialRunnable: Runnable? = null

    companion object {
        private const val TAG = "AdManager"
    }

    init {
        // Initialize Meta Audience Network SDK
        try {
            // The SDK is initialized only when the master switch is on, and loadAds checks the
            // same switch; an exception here is logged, so construction does not fail because of
            // the SDK.
            if (configManager.facebookAdsEnabled) {
                AudienceNetworkAds.initialize(context)
                Log.d(TAG, "Meta Audience Network SDK initialized successfully.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Meta Ads SDK: ${e.message}")
        }
    }

    /**
     * Calling this again restarts both timers from zero instead of adding extra loads.
     */
    fun loadAds() {
        if (!configManager.facebookAdsEnabled) {
            Log.d(TAG, "Ads are disabled via remote config.")
            return
        }

        // 1. Schedule Banner Ad
        scheduleBannerAd()

        // 2. Schedule Interstitial Ad
        scheduleInterstitialAd()
    }

    private fun scheduleBannerAd() {
        // The banner has its own switch beneath the master switch checked in loadAds, and both
        // must be true.
        if (!configManager.facebookBannerEnabled) return

        bannerRunnable?.let { handler.removeCallbacks(it) }
        bannerRunnable = Runnable {
            loadBanner()
        }
        // The delay is in milliseconds, so 3000 makes loadBanner run about three seconds after
        // this call.
        handler.postDelayed(bannerRunnable!!, configManager.facebookBannerDelay)
        Log.d(TAG, "Banner scheduled to load in ${configManager.facebookBannerDelay} ms")
    }

    private fun loadBanner() {
        try {
            val placementId = configManager.facebookBannerPlacementId
            // Rejects an empty ID and the literal placeholder values, so an unconfigured remote
            // value only logs a warning and leaves the container as it was.
            if (placementId.isEmpty() || placementId == "BANNER_ID" || placementId == "YOUR_PLACEMENT_ID") {
                Log.w(TAG, "Incorrect or empty Banner placement ID: $placementId")
                return
            }

            // Destroy old banner ad if it exists
            bannerAd?.destroy()
            bannerAd = AdView(context, placementId, AdSize.BANNER_HEIGHT_50)

            val adListener = object : AdListener {
                override fun onAdLoaded(ad: Ad?) {
                    Log.d(TAG, "Banner loaded successfully.")
                    // Clears the container first so repeated loads never stack two banners.
                    bannerContainer.removeAllViews()
                    bannerContainer.addView(bannerAd)
                    bannerContainer.visibility = View.VISIBLE
                }

                override fun onError(ad: Ad?, adError: AdError?) {
                    Log.e(TAG, "Banner load failed: ${adError?.errorMessage}")
                    // Hides the container on failure so no blank space stays reserved for the
                    // banner.
                    bannerContainer.visibility = View.GONE
                }

                override fun onAdClicked(ad: Ad?) {
                    Log.d(TAG, "Banner clicked.")
                }

                override fun onLoggingImpression(ad: Ad?) {
                    Log.d(TAG, "Banner impression logged.")
                }
            }

            // The listener travels inside the load config, and every outcome is handled in the
            // callbacks above.
            bannerAd?.loadAd(bannerAd!!.buildLoadAdConfig().withAdListener(adListener).build())
        } catch (e: Exception) {
            Log.e(TAG, "Error loading banner ad: ${e.message}")
        }
    }

    private fun scheduleInterstitialAd() {
        if (!configManager.facebookInterstitialEnabled) return

        interstitialRunnable?.let { handler.removeCallbacks(it) }
        interstitialRunnable = Runnable {
            loadInterstitial()
        }
        handler.postDelayed(interstitialRunnable!!, configManager.facebookInterstitialDelay)
        Log.d(TAG, "Interstitial scheduled to load in ${configManager.facebookInterstitialDelay} ms")
    }

    private fun loadInterstitial() {
        try {
            val placementId = configManager.facebookInterstitialPlacementId
            // Uses the same filter as the banner, with the interstitial's own placeholder literal.
            if (placementId.isEmpty() || placementId == "INTERSTITIAL_ID" || placementId == "YOUR_PLACEMENT_ID") {
                Log.w(TAG, "Incorrect or empty Interstitial placement ID: $placementId")
                return
            }

            interstitialAd?.destroy()
            interstitialAd = InterstitialAd(context, placementId)
            val interstitialAdListener = object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad?) {
                    Log.d(TAG, "Interstitial displayed.")
                }

                override fun onInterstitialDismissed(ad: Ad?) {
                    Log.d(TAG, "Interstitial dismissed.")
                }

                override fun onError(ad: Ad?, adError: AdError?) {
                    Log.e(TAG, "Interstitial load failure: ${adError?.errorMessage}")
                }

                override fun onAdLoaded(ad: Ad?) {
                    Log.d(TAG, "Interstitial loaded. Presenting to user...")
                    // The ad is shown as soon as it loads, roughly the configured delay plus
                    // network time after loadAds; the field is checked because a later load may
                    // have replaced it.
                    if (interstitialAd != null && interstitialAd!!.isAdLoaded) {
                        interstitialAd?.show()
                    }
                }

                override fun onAdClicked(ad: Ad?) {
                    Log.d(TAG, "Interstitial clicked.")
                }

                override fun onLoggingImpression(ad: Ad?) {
                    Log.d(TAG, "Interstitial impression logged.")
                }
            }

            interstitialAd?.loadAd(interstitialAd!!.buildLoadAdConfig().withAdListener(interstitialAdListener).build())
        } catch (e: Exception) {
            Log.e(TAG, "Error loading interstitial ad: ${e.message}")
        }
    }

    /**
     * Removes both pending Runnables first so no load starts after this call, then releases both
     * ads; exceptions are logged.
     */
    fun destroy() {
        bannerRunnable?.let { handler.removeCallbacks(it) }
        interstitialRunnable?.let { handler.removeCallbacks(it) }
        try {
            bannerAd?.destroy()
            interstitialAd?.destroy()
        } catch (e: Exception) {
            Log.e(TAG, "Error destroying ads: ${e.message}")
        }
    }
}
