/*
 * Counts app launches in shared preferences and shows a non-cancelable rate prompt once the count
 * reaches five, while the show flag is still true. The dialog's buttons drive that state: Rate Now
 * and Never clear the flag so counting stops for good, and Later resets the count to zero so the
 * prompt returns after five more calls. Rate Now opens the store listing and falls back to the web
 * page.
 */
package com.welnotec.flashlight.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.welnotec.flashlight.R
import com.welnotec.flashlight.preferences.AppSharedPreferences

object RateDialog {

    /**
     * Check the conditions and show the rate dialog if conditions are success
     */
    fun checkRateDialog(context: Context) {
        // The flag defaults to true, so counting starts on a fresh install without any setup.
        if (AppSharedPreferences.getSharedBooleanDefaultTrue(context, "shouldShowRateDialog")) {
            AppSharedPreferences.setSharedInt(context, "appOpenTimes", AppSharedPreferences.getSharedInt(context, "appOpenTimes", 0) + 1)

            // Reread after the increment: calls one to four do nothing, and the fifth and every
            // later call shows the dialog until the user picks a button, which they must do
            // because the dialog cannot be canceled.
            if (AppSharedPreferences.getSharedInt(context, "appOpenTimes", 0) >= 5) {
                showRateDialog(context)
            }
        }
    }

    /**
     * Show the rate dialog
     */
    private fun showRateDialog(context: Context) {
        context.makeSimpleDialog(
                "Rate our App",
                message = "If you love our app, please take a moment to rate it in the Play Store. Thanks for your support",
                positiveButtonText = "Rate Now",
                positiveListener = {
                    AppSharedPreferences.setSharedBoolean(context, "shouldShowRateDialog", false)
                    openRateScreen(context)
                },
                negativeButtonText = "Never",
                negativeListener = { AppSharedPreferences.setSharedBoolean(context, "shouldShowRateDialog", false) },
                neutralButtonText = "Later",
                neutralListener = { AppSharedPreferences.setSharedInt(context, "appOpenTimes", 0) },
                positiveButtonColor = R.color.alert_dialog_positive,
                negativeButtonColor = R.color.alert_dialog_negative,
                neutralButtonColor = R.color.alert_dialog_neutral,
                isCancelable = false,
                leftIconId = R.mipmap.app_icon,
                isResizableIcon = true
        )
    }

    /**
     * Open rate screen
     */
    private fun openRateScreen(context: Context) {
        val appPackageName = context.packageName
        try {
            // The market scheme is handled by an installed store app; if no activity can handle
            // it, the exception routes to the https listing instead.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }
}
