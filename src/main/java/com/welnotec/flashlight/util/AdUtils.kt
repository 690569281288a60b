/*
 * Loads banner and interstitial ads with unit ids taken from string resources and reports the
 * outcome through the caller's callbacks. The interstitial goes to the caller before showAd runs,
 * so showAd can pass it on to showInterstitialAd, which does nothing while no ad is held.
 */
package com.welnotec.flashlight.util

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.welnotec.flashlight.R

/**
 * Load a banner into the container, then call onLoaded or onFailed
 */
fun startLoadAd(context: Context, container: FrameLayout, onLoaded: () -> Unit, onFailed: () -> Unit) {
    val adView = AdView(context)
    adView.adUnitId = context.getString(R.string.banner_ad_unit_id)
    adView.setAdSize(AdSize.BANNER)
    // The listener is attached before loadAd starts the request.
    adView.adListener = object : AdListener() {
        override fun onAdLoaded() = onLoaded()

        override fun onAdFailedToLoad(error: LoadAdError) = onFailed()
    }
    // Clearing first leaves the container with only this banner, even when the function is called
    // again.
    container.removeAllViews()
    container.addView(adView)
    adView.loadAd(AdRequest.Builder().build())
}

/**
 * Load an interstitial ad, hand it on and call showAd, or call adFailedToLoad
 */
fun startLoadInterstitialAd(
        context: Context,
        getInterstitialAd: (InterstitialAd) -> Unit,
        showAd: () -> Unit,
        adFailedToLoad: () -> Unit
) {
    InterstitialAd.load(context, context.getString(R.string.interstitial_ad_unit_id), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // getInterstitialAd runs first so the ad is stored before showAd looks for it.
                    getInterstitialAd(interstitialAd)
                    showAd()
                }

                override fun onAdFailedToLoad(error: LoadAdError) = adFailedToLoad()
            })
}

/**
 * Show the interstitial ad when one is loaded
 */
fun showInterstitialAd(activity: Activity, interstitialAd: InterstitialAd?) {
    interstitialAd?.show(activity)
}
