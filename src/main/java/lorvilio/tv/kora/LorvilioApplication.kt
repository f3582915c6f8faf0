/*
 * Sets up OneSignal push at process start from the values the config manager already holds. The
 * splash screen calls the same initializeOneSignal after a remote fetch, so it can run twice. It
 * returns early on a rejected ID and swallows any exception so startup continues.
 */
package lorvilio.tv.kora

import android.app.Application
import android.content.Context
import android.util.Log
import com.onesignal.OneSignal

class LorvilioApplication : Application() {
    companion object {
        private const val TAG = "LorvilioApplication"

        fun initializeOneSignal(context: Context, appId: String) {
            try {
                // An empty ID or this literal default string is rejected before OneSignal is
                // touched, so no tags are set either.
                if (appId.isEmpty() || appId == "YOUR_ONESIGNAL_APP_ID") {
                    Log.w(TAG, "Attempted to initialize OneSignal with an invalid app ID: $appId")
                    return
                }
                OneSignal.initWithContext(context, appId)
                
                // Set push user tags
                OneSignal.getUser().addTag("app_name", "lorvilio_tv")
                OneSignal.getUser().addTag("install_source", "direct_apk")
                
                Log.d(TAG, "OneSignal service initialized successfully with APP_ID: $appId")
            } catch (e: Exception) {
                Log.e(TAG, "Safe OneSignal initialisation failed gracefully: ${e.message}")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        
        // Wrap everything inside a try-catch to ensure app startup safety
        try {
            val configManager = RemoteConfigManager.getInstance(this)
            // Both the enabled flag and a non-empty ID are required here.
            if (configManager.onesignalEnabled && configManager.onesignalAppId.isNotEmpty()) {
                initializeOneSignal(this, configManager.onesignalAppId)
            } else {
                Log.d(TAG, "OneSignal is not enabled or App ID is empty in local config cache.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Safe process initialization guard caught error: ${e.message}")
        }
    }
}
