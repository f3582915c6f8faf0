/*
 * Hosts the main screen: a WebView loaded with RemoteConfigManager's webviewUrl, an AdManager
 * given the banner container, and a PopupManager whose popup is scheduled for later. onDestroy
 * releases both managers before the superclass call.
 */
package lorvilio.tv.kora

import android.os.Bundle
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var adManager: AdManager
    private lateinit var popupManager: PopupManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The layout must be set first, because every findViewById here reads from it.
        findViewById<WebView>(R.id.webView).loadUrl(RemoteConfigManager.getInstance(this).webviewUrl)

        adManager = AdManager(this, findViewById<FrameLayout>(R.id.bannerContainer))
        adManager.loadAds()

        popupManager = PopupManager(this)
        popupManager.schedulePopup()
    }

    override fun onDestroy() {
        adManager.destroy()
        popupManager.destroy()
        super.onDestroy()
    }
}
