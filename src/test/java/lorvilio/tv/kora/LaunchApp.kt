package lorvilio.tv.kora

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way its host does: the manifest's LAUNCHER activity first, then each activity
 * the app starts, while the main looper and its clock run on. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also {
            println("Activity up: ${type.simpleName}")
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // 30 s of app time, in steps that leave background threads (config fetch, Glide) room to answer.
        repeat(300) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let { activity = launch(it) }
        }
    }
}
