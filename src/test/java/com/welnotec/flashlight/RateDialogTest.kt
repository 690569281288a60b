/*
 * Checks the rate dialog, which is driven by the appOpenTimes count: it shows on the fifth start,
 * and its three buttons open the store, restart the count or stop the dialog. It also checks how
 * getSleepDuration maps rotator pages to blink times. opens reads the count with -1 as the unset
 * default and asserts its value.
 */
package com.welnotec.flashlight

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.welnotec.flashlight.preferences.AppSharedPreferences
import com.welnotec.flashlight.util.RateDialog
import com.welnotec.flashlight.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RateDialogTest {
    private val app get() = Device.app

    private fun opens(times: Int) = AppSharedPreferences.getSharedInt(app, "appOpenTimes", -1).also { assertEquals(times, it) }

    @Test
    fun theFifthStartShowsTheRateDialogAndRateNowOpensTheStore() {
        // From 3, the first launch makes the count 4 with no dialog, and the second makes it 5 and
        // shows the dialog.
        AppSharedPreferences.setSharedInt(app, "appOpenTimes", 3)
        Device.launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        Device.launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Rate our App", shadowOf(dialog).title)
        opens(5)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.settle()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.welnotec.flashlight", store.dataString)
        assertFalse(AppSharedPreferences.getSharedBooleanDefaultTrue(app, "shouldShowRateDialog"))
    }

    @Test
    fun rateNowOpensTheWebStoreWithoutAMarketApp() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.welnotec.flashlight"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        shadowOf(app).checkActivities(true)
        AppSharedPreferences.setSharedInt(app, "appOpenTimes", 4)
        Device.launch()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.settle()
        assertEquals(web.dataString, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun laterCountsFiveStartsAgainAndNeverStopsTheDialog() {
        AppSharedPreferences.setSharedInt(app, "appOpenTimes", 4)
        RateDialog.checkRateDialog(app)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Device.settle()
        opens(0)

        AppSharedPreferences.setSharedInt(app, "appOpenTimes", 4)
        RateDialog.checkRateDialog(app)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Device.settle()
        ShadowAlertDialog.reset()
        RateDialog.checkRateDialog(app)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        opens(5)
    }

    /**
     * Page 0 and anything past 9 give 0 ms. Pages 1 to 9 fall from 700 ms in steps of 100 down to
     * 100, then to 50 and 2.
     */
    @Test
    fun sleepDurationFallsWithThePositionAndIsZeroOutsideOneToNine() {
        assertEquals(listOf(0L, 700L, 600L, 500L, 400L, 300L, 200L, 100L, 50L, 2L, 0L), (0..10).map { Utils.getSleepDuration(it) })
    }
}
