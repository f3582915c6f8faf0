/*
 * Tests SplashActivity from first screen to MainActivity. ConfigServer or the lorvilio.config.url
 * property decides what the fetch meets. runUntil waits for the background fetch to answer, and
 * runFor moves the clock through the splash delay. Robolectric's nextStartedActivity removes the
 * intent it returns, so startedActivity and mainStarted each consume one start.
 */
package lorvilio.tv.kora

import android.content.Intent
import android.widget.TextView
import com.onesignal.OneSignal
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var splash: ActivityController<SplashActivity>

    @Before
    fun reset() = resetConfigManager()

    @After
    fun clearSetting() {
        // Two tests set this property directly, and it would otherwise carry over into later
        // tests.
        System.clearProperty("lorvilio.config.url")
    }

    private fun startSplash() = Robolectric.buildActivity(SplashActivity::class.java).setup().also { splash = it }

    private fun startedActivity(): Intent? = shadowOf(splash.get()).nextStartedActivity

    private fun mainStarted() = startedActivity()?.component?.className == MainActivity::class.java.name

    @Test
    fun servedConfigStartsMainAfterSplashDuration() {
        val config = """{"splash_duration": 20000, "onesignal_enabled": true, "onesignal_app_id": "fetched-push-id"}"""
        ConfigServer(config).use {
            startSplash()
            assertEquals(splash.get().getString(R.string.loading_config), splash.get().findViewById<TextView>(R.id.txtStatus).text)
            // The step is zero, so this waits for the fetch without moving the clock, and the
            // 20000 ms below are all splash time.
            runUntil { OneSignal.appId == "fetched-push-id" }
        }
        runFor(10_000)
        // Halfway through the 20 s splash_duration, no activity may have started.
        assertNull(startedActivity())
        runFor(10_000)
        assertTrue(mainStarted())
        assertTrue(splash.get().isFinishing)
    }

    @Test
    fun splashDisabledStartsMainAtOnce() {
        ConfigServer("""{"splash_enabled": false}""").use {
            startSplash()
            runUntil { mainStarted() }
        }
    }

    @Test
    fun unreachableConfigStillReachesMain() {
        System.setProperty("lorvilio.config.url", UNREACHABLE_URL)
        startSplash()
        // Each round moves the clock by 100 ms, so Main may start after a delay and still be
        // reached.
        runUntil(Duration.ofMillis(100)) { mainStarted() }
    }

    @Test
    fun leavingEarlyCancelsThePendingStart() {
        System.setProperty("lorvilio.config.url", UNREACHABLE_URL)
        startSplash()
        // Any SplashActivity log line marks the point at which the activity is destroyed.
        runUntil { ShadowLog.getLogsForTag("SplashActivity").isNotEmpty() }
        splash.pause().stop().destroy()
        runFor(10_000)
        assertNull(startedActivity())
    }

    @Test
    fun leavingDuringTheFetchStartsNothing() {
        // The reply is held for 2 s, so the activity is gone before the fetch answers.
        ConfigServer("{}", delayMillis = 2000).use {
            startSplash().pause().stop().destroy()
            runUntil { ShadowLog.getLogsForTag("SplashActivity").isNotEmpty() }
        }
        runFor(10_000)
        assertNull(startedActivity())
    }
}
