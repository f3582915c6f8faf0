/*
 * Tests MainActivity under Robolectric, each starting from a config written with cacheConfig.
 * After the activity is built, runFor advances the main looper's clock. The tests then check the
 * WebView URL, the banner container, the dialog, and exact AdManager log lines. The config helpers
 * put every delay at 1000 ms. So each timing test looks once at 900 ms, when nothing may have
 * happened, and again 100 ms later at 1000 ms, when it must have.
 */
package lorvilio.tv.kora

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * startMain replaces this, so in tests that start twice, every later check reads the second
     * activity.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * This is a getter, so it re-reads the container from whatever activity main holds now.
     */
    private val banner get() = main.get().findViewById<FrameLayout>(R.id.bannerContainer)

    /**
     * The cache is written first because cacheConfig also drops the manager, so the new activity
     * reads this config. setup() runs the activity through create, start and resume.
     */
    private fun startMain(config: String) {
        cacheConfig(config)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * This compares whole messages, so a log line that only contains the text does not match.
     */
    private fun adLogged(message: String) = ShadowLog.getLogsForTag("AdManager").any { it.msg == message }

    /**
     * Turns the popup off so that only the ad path runs. Both ad delays are 1000 ms, and the
     * banner id is spliced into a quoted JSON string.
     */
    private fun ads(adsEnabled: Boolean = true, bannerId: String = "banner-1", interstitial: Boolean = false) = """{
        "facebook_ads_enabled": $adsEnabled, "facebook_banner_enabled": true, "facebook_banner_delay": 1000,
        "facebook_banner_placement_id": "$bannerId", "facebook_interstitial_enabled": $interstitial,
        "facebook_interstitial_delay": 1000, "facebook_interstitial_placement_id": "interstitial-1",
        "popup_enabled": false}"""

    /**
     * The popup waits 1000 ms. The url given here is the one the offer button is expected to open.
     */
    private fun popup(enabled: Boolean = true, url: String = "https://offer.example/go") = """{
        "popup_enabled": $enabled, "popup_delay": 1000, "popup_title": "Title", "popup_message": "Message",
        "popup_button_text": "Go", "popup_url": "$url", "popup_image": ""}"""

    @Test
    fun webViewLoadsTheConfiguredUrl() {
        startMain("""{"webview_url": "https://stream.example/live", "popup_enabled": false}""")
        assertEquals("https://stream.example/live", shadowOf(main.get().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun bannerShowsInTheContainerAfterItsDelay() {
        startMain(ads())
        runFor(900)
        assertEquals(View.GONE, banner.visibility)
        // This makes 1000 ms in all, which equals facebook_banner_delay, so the banner is now due.
        runFor(100)
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(banner.getChildAt(0) is AdView)
    }

    @Test
    fun bannerLoadsNothingForAPlaceholderIdOrWithAdsDisabled() {
        // This id is expected to be refused: no view is added and the exact message is logged.
        startMain(ads(bannerId = "YOUR_PLACEMENT_ID"))
        runFor(2000)
        assertEquals(0, banner.childCount)
        assertTrue(adLogged("Incorrect or empty Banner placement ID: YOUR_PLACEMENT_ID"))

        // This is a second activity in the same test, built from a fresh cache with ads switched
        // off.
        startMain(ads(adsEnabled = false))
        runFor(2000)
        assertEquals(View.GONE, banner.visibility)
        assertTrue(adLogged("Ads are disabled via remote config."))
    }

    @Test
    fun interstitialIsShownAfterItsDelay() {
        startMain(ads(interstitial = true))
        runFor(900)
        assertFalse(adLogged("Interstitial displayed."))
        runFor(100)
        assertTrue(adLogged("Interstitial displayed."))
    }

    @Test
    fun destroyBeforeTheDelayCancelsTheAds() {
        startMain(ads(interstitial = true))
        // The activity is destroyed before either 1000 ms delay runs out. The 2000 ms that follow
        // cover both delays, and neither ad may appear.
        main.pause().stop().destroy()
        runFor(2000)
        assertFalse(adLogged("Interstitial displayed."))
        assertEquals(0, banner.childCount)
    }

    @Test
    fun offerShowsAfterItsDelayAndItsButtonOpensTheUrl() {
        startMain(popup())
        runFor(900)
        assertNull(ShadowDialog.getLatestDialog())
        runFor(100)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The offer may not be dismissed by back or by tapping outside it.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("Title", dialog.findViewById<TextView>(R.id.txtOfferTitle).text.toString())
        assertEquals("Message", dialog.findViewById<TextView>(R.id.txtOfferMessage).text.toString())
        val button = dialog.findViewById<Button>(R.id.btnOfferAction)
        assertEquals("Go", button.text.toString())

        button.performClick()
        val opened = shadowOf(main.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://offer.example/go"), opened.data)
        // A click that opens the URL also closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun offerWithAnEmptyUrlOnlyDismisses() {
        // With a blank popup_url, a click is expected to start no activity and only close the
        // dialog.
        startMain(popup(url = ""))
        runFor(1000)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnOfferAction).performClick()
        assertNull(shadowOf(main.get()).nextStartedActivity)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun noOfferWhenDisabledOrOnAFinishingActivity() {
        startMain(popup(enabled = false))
        runFor(2000)
        assertNull(ShadowDialog.getLatestDialog())

        startMain(popup())
        // finish() is called before the 1000 ms popup delay, so by then the activity is finishing
        // and no dialog may show.
        main.get().finish()
        runFor(2000)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
