/*
 * Tests RemoteConfigManager's fetch, its cache and its defaults. Each test uses a local
 * ConfigServer, or an address nothing listens at. A fresh instance comes from resetting the
 * singleton, so a passing check after a reset proves the values came from the cache. The last test
 * calls LorvilioApplication.onCreate again to see which cached push id reaches the OneSignal stub.
 */
package lorvilio.tv.kora

import com.onesignal.OneSignal
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * getInstance is called on every access, so after resetConfigManager this gives a new manager
     * built from SharedPreferences.
     */
    private val manager get() = RemoteConfigManager.getInstance(app)

    @Before
    fun reset() = resetConfigManager()

    /**
     * The fetch callback can arrive on another thread, so this waits up to 10 s on a queue. If
     * nothing arrives, poll gives null and !! throws.
     */
    private fun fetch(url: String): Boolean {
        val result = LinkedBlockingQueue<Boolean>()
        manager.fetchRemoteConfig(url) { result.put(it) }
        return result.poll(10, TimeUnit.SECONDS)!!
    }

    /** The property that holds [key]: webview_url is webviewUrl. */
    private fun RemoteConfigManager.valueOf(key: String) =
        javaClass.getMethod("get" + key.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }).invoke(this)

    /**
     * For each served key, compares the JSON value's text with the property's text. The key is the
     * failure message, so a mismatch names it.
     */
    private fun assertHoldsServedConfig() {
        val json = JSONObject(servedConfig)
        json.keys().forEach { assertEquals(it, json.get(it).toString(), manager.valueOf(it).toString()) }
    }

    @Test
    fun fetchAppliesAndCachesEveryKeyForTheNextStart() {
        ConfigServer(servedConfig).use { assertTrue(fetch(it.url)) }
        assertHoldsServedConfig()
        // After the reset, only the cache can supply the served values.
        resetConfigManager()
        assertHoldsServedConfig()
    }

    @Test
    fun missingKeysTakeTheDefaults() {
        ConfigServer(servedConfig).use { fetch(it.url) }
        // This config holds a single key, and the others go back to their defaults rather than
        // keeping the values from the first fetch.
        ConfigServer("""{"popup_delay": 10}""").use { assertTrue(fetch(it.url)) }
        assertEquals(10L, manager.popupDelay)
        assertEquals(RemoteConfigManager.DEFAULT_WEBVIEW_URL, manager.webviewUrl)
        assertEquals(RemoteConfigManager.DEFAULT_FB_ADS_ENABLED, manager.facebookAdsEnabled)
        assertEquals(RemoteConfigManager.DEFAULT_SPLASH_DURATION, manager.splashDuration)
    }

    @Test
    fun failedFetchCallsBackFalseAndKeepsTheValues() {
        ConfigServer(servedConfig).use { fetch(it.url) }
        // Both a 500 reply and a refused connection must report false and leave the earlier
        // fetch's values in place.
        ConfigServer("{}", status = 500).use { assertFalse(fetch(it.url)) }
        assertFalse(fetch(UNREACHABLE_URL))
        assertHoldsServedConfig()
    }

    @Test
    fun brokenCacheGivesTheDefaults() {
        // The cached JSON is cut off mid-value, so it cannot be parsed and every value falls back
        // to its default.
        cacheConfig("""{"webview_url": "http://cached/", "splash_duration": """)
        assertEquals(RemoteConfigManager.DEFAULT_WEBVIEW_URL, manager.webviewUrl)
        assertEquals(RemoteConfigManager.DEFAULT_SPLASH_DURATION, manager.splashDuration)
    }

    @Test
    fun startRegistersTheCachedPushIdAndRefusesThePlaceholder() {
        val start = { (app as LorvilioApplication).onCreate() }
        cacheConfig("""{"onesignal_enabled": true, "onesignal_app_id": "YOUR_ONESIGNAL_APP_ID"}""")
        start()
        // The placeholder id must not be handed to initWithContext.
        assertNotEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)

        cacheConfig("""{"onesignal_enabled": true, "onesignal_app_id": "push-app-1"}""")
        start()
        assertEquals("push-app-1", OneSignal.appId)
        assertEquals(mapOf("app_name" to "lorvilio_tv", "install_source" to "direct_apk"), OneSignal.getUser().tags)
    }
}
