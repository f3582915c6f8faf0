/*
 * Shows a promotional dialog built from remote config values after a configured delay.
 * schedulePopup posts a Runnable on a main-looper Handler. When it fires, showCpaPopup inflates
 * the layout, fills in the text and image, and shows a dialog that the back key and outside taps
 * do not close. The action button opens the configured link and dismisses the dialog. The pending
 * Runnable and the dialog are kept in fields so destroy can cancel the first and dismiss the
 * second.
 */
package lorvilio.tv.kora

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class PopupManager(private val activity: Activity) {

    private val configManager = RemoteConfigManager.getInstance(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tracks the pending Runnable so a repeat schedulePopup or destroy can remove it.
     */
    private var popupRunnable: Runnable? = null
    /**
     * The dialog that is currently or was last shown; it is dismissed before a new one is built
     * and again in destroy.
     */
    private var activeDialog: AlertDialog? = null

    companion object {
        private const val TAG = "PopupManager"
    }

    fun schedulePopup() {
        if (!configManager.popupEnabled) {
            Log.d(TAG, "Promotional popup is disabled via remote config.")
            return
        }

        // Calling schedulePopup again restarts the delay instead of queuing a second popup.
        popupRunnable?.let { handler.removeCallbacks(it) }
        popupRunnable = Runnable {
            showCpaPopup()
        }
        // popupDelay is in milliseconds, so 10000 shows the dialog about ten seconds after this
        // call.
        handler.postDelayed(popupRunnable!!, configManager.popupDelay)
        Log.d(TAG, "Popup offer scheduled to load in ${configManager.popupDelay} ms after startup")
    }

    private fun showCpaPopup() {
        // The Runnable can fire after the Activity has started closing, and a dialog cannot be
        // shown on a finishing or destroyed Activity, so the method returns early.
        if (activity.isFinishing || activity.isDestroyed) {
            Log.w(TAG, "Host Activity is no longer active. Aborting dialog presentation.")
            return
        }

        try {
            // Dismiss any active dialog before showing a new one
            activeDialog?.dismiss()

            // Build the CPA offer dialog
            val inflater = LayoutInflater.from(activity)
            val dialogView = inflater.inflate(R.layout.dialog_cpa_offer, null)
            val imgOffer = dialogView.findViewById<ImageView>(R.id.imgOffer)
            val txtTitle = dialogView.findViewById<TextView>(R.id.txtOfferTitle)
            val txtMessage = dialogView.findViewById<TextView>(R.id.txtOfferMessage)
            val btnAction = dialogView.findViewById<Button>(R.id.btnOfferAction)

            // Set values from remote config
            txtTitle.text = configManager.popupTitle
            txtMessage.text = configManager.popupMessage
            btnAction.text = configManager.popupButtonText

            val imageUrl = configManager.popupImage
            // An empty URL hides the image view; otherwise Glide loads the image and shows
            // splash_screen both while loading and on failure.
            if (imageUrl.isNotEmpty()) {
                Glide.with(activity)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.splash_screen)
                    .error(R.drawable.splash_screen)
                    .into(imgOffer)
                imgOffer.visibility = View.VISIBLE
            } else {
                imgOffer.visibility = View.GONE
            }

            // Non-cancelable AlertDialog
            val builder = AlertDialog.Builder(activity)
            builder.setView(dialogView)
            builder.setCancelable(false) // Must be clicked to dismiss!

            activeDialog = builder.create()
            // A transparent window background lets the inflated layout's own background be the
            // only visible frame.
            activeDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

            // Handle Action Button click
            btnAction.setOnClickListener {
                try {
                    // Open the offer link from remote config
                    val offerLink = configManager.popupUrl
                    // An empty link only dismisses the dialog. With a link, the view intent starts
                    // first and the dialog is dismissed afterwards; if startActivity throws, the
                    // catch still dismisses.
                    if (offerLink.isNotEmpty()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(offerLink))
                        activity.startActivity(intent)
                    }
                    activeDialog?.dismiss()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed launching CPA Offer URL redirection: ${e.message}")
                    activeDialog?.dismiss()
                }
            }

            // Any failure above, such as a view ID missing from the layout, is logged, and no
            // dialog appears.
            activeDialog?.show()
            Log.d(TAG, "Locked non-cancelable CPA promotional offer dialog active.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to inflate and present custom offer dialog: ${e.message}")
        }
    }

    // Dismiss the dialog and remove pending callbacks
    fun destroy() {
        // Removing the callback first stops a popup from appearing after destroy; the isShowing
        // check skips a dialog that is not on screen.
        popupRunnable?.let { handler.removeCallbacks(it) }
        try {
            activeDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanly close dialog window on destroy: ${e.message}")
        }
    }
}
