/*
 * Shows a full-screen splash while the remote configuration is fetched, then opens MainActivity.
 * onCreate starts the fetch, and its callback runs on the UI thread. On success that callback
 * initialises OneSignal again, then calls onConfigReady in either case. onConfigReady launches at
 * once when the splash is disabled. Otherwise it loads the configured image and waits out the rest
 * of splashDuration, counted from startTime. The shared handler holds that delayed launch and is
 * cleared in onDestroy.
 */
package lorvilio.tv.kora

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import android.content.Intent

class SplashActivity : AppCompatActivity() {
    private lateinit var imgSplash: ImageView
    private lateinit var progressLoading: ProgressBar
    private lateinit var txtStatus: TextView
    private lateinit var configManager: RemoteConfigManager
    /**
     * Bound to the main looper so the delayed launch runs on the UI thread and can be cancelled in
     * onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A JVM system property overrides the config URL; otherwise this fixed default is used.
     */
    private val configUrl = System.getProperty("lorvilio.config.url", "https://app-config.example/config.json")
    private var startTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        imgSplash = findViewById(R.id.imgSplash)
        progressLoading = findViewById(R.id.progressLoading)
        txtStatus = findViewById(R.id.txtStatus)

        configManager = RemoteConfigManager.getInstance(this)

        // Immediately hide the system UI for full-screen splash experience
        hideSystemUI()

        // Taken before the fetch starts, so network time counts toward the minimum splash
        // duration.
        startTime = System.currentTimeMillis()
        txtStatus.text = getString(R.string.loading_config)

        // 1. Asynchronously Load Remote Config
        configManager.fetchRemoteConfig(configUrl) { success ->
            runOnUiThread {
                if (success) {
                    Log.d("SplashActivity", "Config synchronized successfully.")
                    // Ensure OneSignal is initialized with the new App ID if provided
                    if (configManager.onesignalEnabled && configManager.onesignalAppId.isNotEmpty()) {
                        LorvilioApplication.initializeOneSignal(applicationContext, configManager.onesignalAppId)
                    }
                } else {
                    Log.w("SplashActivity", "Remote fetch failed. Standard offline cache fallback active.")
                }
                
                // Continue setup after config fetch attempt, unless the user has left meanwhile
                if (!isFinishing && !isDestroyed) onConfigReady()
            }
        }
    }

    private fun hideSystemUI() {
        // API 30 and later use WindowInsetsController, and swiping shows the bars temporarily.
        // Older releases use the deprecated system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun onConfigReady() {
        // Skip the splash if it is disabled
        if (!configManager.splashEnabled) {
            launchMainActivity()
            return
        }

        // 2. Load the remote splash image using Glide, falling back to the bundled one
        val splashUrl = configManager.splashImage
        // With an empty URL the layout's image is left as is. Otherwise Glide shows the bundled
        // drawable while loading and on error.
        if (splashUrl.isNotEmpty()) {
            Glide.with(this)
                .load(splashUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.splash_screen)
                .error(R.drawable.splash_screen)
                .into(imgSplash)
        }

        // 3. Timer for minimum display duration
        val elapsedTime = System.currentTimeMillis() - startTime
        // E.g. splashDuration 3000 with 1200 ms spent fetching leaves 1800 ms to wait; a 3500 ms
        // fetch gives -500, so the app moves on at once.
        val remainingTime = configManager.splashDuration - elapsedTime

        if (remainingTime > 0) {
            handler.postDelayed({
                launchMainActivity()
            }, remainingTime)
        } else {
            launchMainActivity()
        }
    }

    private fun launchMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Removing the splash means Back from MainActivity does not return to it.
        finish()
    }

    override fun onDestroy() {
        // Drops the pending delayed launch so it cannot fire after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
