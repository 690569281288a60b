/*
 * Checks HomeScreen under Robolectric: it launches the screen through Device, clicks its views,
 * moves the main looper clock and checks torch state, icons, texts, preferences, ads and billing.
 * step is how time passes: it advances the looper clock and then lets background toggles finish,
 * so checks straight after it see their results.
 */
package com.welnotec.flashlight

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.welnotec.flashlight.preferences.AppSharedPreferences
import com.welnotec.flashlight.screen.BulbScreen
import com.welnotec.flashlight.screen.HomeScreen
import com.welnotec.flashlight.util.Utils
import com.welnotec.flashlight.widget.FlashlightWidget
import kotlinx.android.synthetic.main.home_screen.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app get() = Device.app

    /**
     * BillingClient.ownedPurchases belongs to the class, not to a test instance, so clearing it
     * gives each test an empty owned list.
     */
    @Before
    fun clearPurchases() = BillingClient.ownedPurchases.clear()

    /**
     * Adds the flash camera, both permissions and the compass sensor. Tests that skip this run
     * with no flash and no grants.
     */
    private fun device() {
        Device.addFlashCamera()
        Device.grant()
        Device.addOrientationSensor()
    }

    private fun step(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Device.settle()
    }

    /**
     * Gives the resource id the icon drawable was made from, so icons compare by id.
     */
    private fun iconOf(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun setPreference(key: String, value: Boolean) = AppSharedPreferences.setSharedBoolean(app, key, value)

    /**
     * Reads false for an unset key, so it is true only after true was written.
     */
    private fun preference(key: String) = AppSharedPreferences.getSharedBooleanDefaultFalse(app, key)

    /**
     * Adds a purchase to the list the billing client reports as owned. By default it is the no-ads
     * item in the purchased state.
     */
    private fun owned(sku: String = "flashlight.no.ads", state: Int = Purchase.PurchaseState.PURCHASED) =
        Purchase(arrayListOf(sku), "token-$sku", state).also { BillingClient.ownedPurchases.add(it) }

    /**
     * Every main control is visible, and the rotator adapter has its ten pages.
     */
    @Test
    fun startOpensHomeScreenWithItsWholeLayout() {
        val activity = Device.launch().get()
        for (id in listOf(R.id.imageViewBulbIcon, R.id.imageViewSettingsIcon, R.id.imageViewSound, R.id.imageViewNoAds,
                R.id.imageViewFlashPower, R.id.imageViewCompass, R.id.textViewCompassDegree, R.id.textViewBatteryStatus,
                R.id.textViewBlinkRotatorValue, R.id.viewPagerBlinkRotatorCenter, R.id.checkBoxAutoStartEnabled,
                R.id.frameLayoutAdContainer)) assertEquals(View.VISIBLE, activity.requireViewById<View>(id).visibility)
        assertEquals(10, activity.viewPagerBlinkRotatorCenter.adapter!!.count)
    }

    /**
     * With autoTurnOn unset, the torch is on at launch. After the click the icon changes at once,
     * but the torch goes off only when the background toggle runs, which is why it still reads
     * true before step(50).
     */
    @Test
    fun powerButtonTurnsTheTorchOnAndOff() {
        device()
        val activity = Device.launch().get()
        assertTrue(Device.torchOn)
        assertEquals(R.drawable.flash_on_icon_selector, iconOf(activity.imageViewFlashPower))

        activity.imageViewFlashPower.performClick()
        assertEquals(R.drawable.flash_off_icon_selector, iconOf(activity.imageViewFlashPower))
        assertTrue(Device.torchOn)
        step(50)
        assertFalse(Device.torchOn)
    }

    /**
     * Without device() there is no flash feature and no camera.
     */
    @Test
    fun withoutAFlashTheToastSaysSo() {
        Device.launch()
        assertEquals(app.getString(R.string.torch_not_supported), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Page 3 blinks with getSleepDuration(3), which is 500 ms. From the click the torch is off at
     * 500, on at 1000, off at 1500 and on at 2000. autoTurnOn is false so the blinking starts from
     * an off torch, and a second click leaves the torch off for good.
     */
    @Test
    fun rotatorSetsTheBlinkSpeed() {
        device()
        setPreference("autoTurnOn", false)
        val activity = Device.launch().get()
        activity.viewPagerBlinkRotatorCenter.currentItem = 3
        assertEquals("3", activity.textViewBlinkRotatorValue.text)

        activity.imageViewFlashPower.performClick()
        step(500)
        assertFalse(Device.torchOn)
        step(500)
        assertTrue(Device.torchOn)
        step(500)
        assertFalse(Device.torchOn)
        step(500)
        assertTrue(Device.torchOn)

        activity.imageViewFlashPower.performClick()
        step(50)
        assertFalse(Device.torchOn)
        step(2000)
        assertFalse(Device.torchOn)
    }

    /**
     * A negative fake drag moves toward the next page. At 0.3 of a page there is no tick, and at
     * 0.7 the drag has crossed half a page and ticks. Going back to 0.3 and forward again with
     * soundOn false gives no tick, so the sound preference is read at each crossing.
     */
    @Test
    fun scrollingTheRotatorPastHalfAPagePlaysTheTick() {
        val activity = Device.launch().get()
        val field = HomeScreen::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        val soundPool = shadowOf(field.get(activity) as SoundPool)
        val rotator = activity.viewPagerBlinkRotatorCenter
        fun dragBy(pages: Float) = rotator.fakeDragBy(-rotator.width * pages)

        rotator.beginFakeDrag()
        dragBy(0.3f)
        assertFalse(soundPool.wasResourcePlayed(R.raw.adjustment_move))
        dragBy(0.4f)
        assertTrue(soundPool.wasResourcePlayed(R.raw.adjustment_move))

        dragBy(-0.4f)
        soundPool.clearPlayed()
        setPreference("soundOn", false)
        dragBy(0.4f)
        assertFalse(soundPool.wasResourcePlayed(R.raw.adjustment_move))
    }

    /**
     * MediaInfo(40, 0) gives the tick a length of 40 ms and no prepare delay, so playback can
     * start at once. mediaPlayer is read from Utils by reflection.
     */
    @Test
    fun playMoveSoundPlaysTheTickThroughMediaPlayer() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.adjustment_move}"), ShadowMediaPlayer.MediaInfo(40, 0))
        Utils.playMoveSound(app)
        val field = Utils::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
        val player = shadowOf(field.get(Utils) as android.media.MediaPlayer)
        assertEquals(R.raw.adjustment_move, player.sourceResId)
        assertTrue(player.isReallyPlaying)
    }

    /**
     * The first click reads the default true and writes false. The second click writes true, which
     * preference then sees.
     */
    @Test
    fun soundIconFlipsTheSoundPreference() {
        val activity = Device.launch().get()
        activity.imageViewSound.performClick()
        assertFalse(AppSharedPreferences.getSharedBooleanDefaultTrue(app, "soundOn"))
        assertEquals(R.drawable.sound_off_icon_selector, iconOf(activity.imageViewSound))
        activity.imageViewSound.performClick()
        assertTrue(preference("soundOn"))
        assertEquals(R.drawable.sound_on_icon_selector, iconOf(activity.imageViewSound))
    }

    /**
     * The first launch starts the torch on its own. The click turns it off before destroy, so the
     * second launch shows whether the stored false keeps it off.
     */
    @Test
    fun autoTurnOnCheckboxDecidesWhetherTheFlashStartsOn() {
        device()
        val first = Device.launch()
        assertTrue(first.get().checkBoxAutoStartEnabled.isChecked)
        first.get().checkBoxAutoStartEnabled.isChecked = false
        assertFalse(AppSharedPreferences.getSharedBooleanDefaultTrue(app, "autoTurnOn"))
        first.get().imageViewFlashPower.performClick()
        step(50)
        first.pause().stop().destroy()

        val second = Device.launch().get()
        assertFalse(second.checkBoxAutoStartEnabled.isChecked)
        assertFalse(Device.torchOn)
    }

    /**
     * With nothing granted, both permissions go in one request with code 100. Only the camera
     * result, the first entry, decides the torch: a granted camera starts it, and a denied camera
     * here shows no toast.
     */
    @Test
    fun bothPermissionsAreAskedForAndAGrantedCameraStartsTheFlash() {
        Device.addFlashCamera()
        val activity = Device.launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertFalse(Device.torchOn)

        activity.onRequestPermissionsResult(100, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        Device.settle()
        assertFalse(Device.torchOn)
        assertNull(ShadowToast.getLatestToast())

        activity.onRequestPermissionsResult(100, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        Device.settle()
        assertTrue(Device.torchOn)
    }

    /**
     * With location already held, only the camera is asked for, with code 200. Its refusal shows
     * the toast.
     */
    @Test
    fun aRefusedCameraShowsTheToast() {
        Device.addFlashCamera()
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Device.launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(200, request.requestCode)
        activity.onRequestPermissionsResult(200, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permission_denied_text), ShadowToast.getTextOfLatestToast())
        assertFalse(Device.torchOn)
    }

    /**
     * With the camera already held, the torch starts at once and only location is asked for, with
     * code 300.
     */
    @Test
    fun withOnlyTheCameraGrantedTheFlashStartsAndLocationIsAskedFor() {
        Device.addFlashCamera()
        Device.grant(Manifest.permission.CAMERA)
        val activity = Device.launch().get()
        assertTrue(Device.torchOn)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(300, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
    }

    /**
     * Degrees are truncated, so 22.5 shows 22. Each sector includes its upper edge: 22.5 is still
     * N while 22.6 is EN, and 337.5 is WN while 337.6 is N again.
     */
    @Test
    fun compassShowsTheHeadingAndItsSector() {
        device()
        val activity = Device.launch().get()
        for ((heading, text) in listOf(123f to "123° ES", 0f to "0° N", 22.5f to "22° N", 22.6f to "22° EN",
                90f to "90° E", 180f to "180° S", 225f to "225° WS", 270f to "270° W", 337.5f to "337° WN",
                337.6f to "337° N")) {
            Device.turnCompass(heading)
            assertEquals(text, activity.textViewCompassDegree.text.toString())
        }
    }

    /**
     * Native graphics give the icon bitmap real pixels, and colour samples its centre. A level of
     * 150 out of 200 shows 75%. Levels 0 and 32 share one colour, 33 and 65 a second, and 66 and
     * 75 a third, so the bands change at 33 and 66. A broadcast without extras shows 50% in the
     * middle colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun batteryShowsTheLevelWithItsBarsIcon() {
        Device.battery(150, 200)
        val activity = Device.launch().get()
        fun colour() = (activity.textViewBatteryStatus.compoundDrawables[0] as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }
        assertEquals("75%", activity.textViewBatteryStatus.text.toString())
        assertEquals(Color.rgb(40, 180, 70), colour())

        for ((level, text, bars) in listOf(Triple(32, "32%", Color.rgb(220, 40, 40)), Triple(33, "33%", Color.rgb(240, 160, 0)),
                Triple(65, "65%", Color.rgb(240, 160, 0)), Triple(66, "66%", Color.rgb(40, 180, 70)),
                Triple(0, "0%", Color.rgb(220, 40, 40)))) {
            Device.battery(level, 100)
            assertEquals(text, activity.textViewBatteryStatus.text.toString())
            assertEquals(bars, colour())
        }
        Device.battery()
        assertEquals("50%", activity.textViewBatteryStatus.text.toString())
        assertEquals(Color.rgb(240, 160, 0), colour())
    }

    /**
     * After 1000 ms the interstitial is loaded. The bulb icon then starts BulbScreen, whose window
     * brightness is 1f, the value of BRIGHTNESS_OVERRIDE_FULL.
     */
    @Test
    fun bulbIconOpensBulbScreenWithTheInterstitial() {
        val activity = Device.launch().get()
        step(1000)
        assertNotNull(activity.interstitialAd)
        activity.imageViewBulbIcon.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BulbScreen::class.java.name, started.component!!.className)

        val bulb = Robolectric.buildActivity(BulbScreen::class.java, started).setup().get()
        assertEquals(1f, bulb.window.attributes.screenBrightness)
    }

    /**
     * The panel is the parent of the no-ads entry, and 300 ms covers the 250 ms slide. Back closes
     * an open menu without finishing the screen, and only the second back finishes it.
     */
    @Test
    fun settingsIconOpensAndClosesTheMenuAndBackClosesItFirst() {
        val activity = Device.launch().get()
        val menu = activity.requireViewById<View>(R.id.textViewMenuNoAds).parent as View
        assertEquals(View.GONE, menu.visibility)
        activity.imageViewSettingsIcon.performClick()
        step(300)
        assertEquals(View.VISIBLE, menu.visibility)
        activity.imageViewSettingsIcon.performClick()
        step(300)
        assertEquals(View.GONE, menu.visibility)

        activity.imageViewSettingsIcon.performClick()
        step(300)
        activity.onBackPressed()
        step(300)
        assertEquals(View.GONE, menu.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * The first click finds nothing owned and stores nothing. With an owned no-ads purchase, the
     * click acknowledges it and stores true, and after that no banner or interstitial loads within
     * 1000 ms.
     */
    @Test
    fun noAdsPurchaseIsAcknowledgedStoredAndRemovesTheAds() {
        device()
        val controller = Device.launch()
        val activity = controller.get()
        activity.imageViewNoAds.performClick()
        Device.settle()
        assertFalse(preference("noAdPurchased"))

        val purchase = owned()
        activity.imageViewNoAds.performClick()
        Device.settle()
        assertTrue(purchase.isAcknowledged)
        assertTrue(preference("noAdPurchased"))

        val recreated = controller.get()
        step(1000)
        assertEquals(0, recreated.frameLayoutAdContainer.childCount)
        assertNull(recreated.interstitialAd)
    }

    /**
     * Clicking the entry closes the menu and runs the same purchase flow, which acknowledges the
     * owned item.
     */
    @Test
    fun menuNoAdsEntryClosesTheMenuAndStartsThePurchase() {
        val activity = Device.launch().get()
        val purchase = owned()
        activity.imageViewSettingsIcon.performClick()
        step(300)
        val entry = activity.requireViewById<View>(R.id.textViewMenuNoAds)
        entry.performClick()
        step(300)
        assertEquals(View.GONE, (entry.parent as View).visibility)
        assertTrue(purchase.isAcknowledged)
    }

    /**
     * A cancelled result, another item, a pending purchase and a null list each leave nothing
     * stored and nothing acknowledged.
     */
    @Test
    fun onlyAPurchasedNoAdsItemCounts() {
        val activity = Device.launch().get()
        val ok = BillingResult(BillingClient.BillingResponseCode.OK)
        activity.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.USER_CANCELED), mutableListOf(owned()))
        activity.onPurchasesUpdated(ok, mutableListOf(owned("other.item")))
        activity.onPurchasesUpdated(ok, mutableListOf(owned(state = Purchase.PurchaseState.PENDING)))
        activity.onPurchasesUpdated(ok, null)
        Device.settle()
        assertFalse(preference("noAdPurchased"))
        assertFalse(BillingClient.ownedPurchases.any { it.isAcknowledged })
    }

    /**
     * Owning the item at launch hides both no-ads controls and stores true. With nothing owned, a
     * new launch shows them and stores false, so the stored flag follows the owned list.
     */
    @Test
    fun anExistingPurchaseHidesTheNoAdsIconAndEntryAndNoneShowsThem() {
        owned()
        val activity = Device.launch().get()
        assertEquals(View.GONE, activity.imageViewNoAds.visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.textViewMenuNoAds).visibility)
        assertTrue(preference("noAdPurchased"))

        BillingClient.ownedPurchases.clear()
        val again = Device.launch().get()
        assertEquals(View.VISIBLE, again.imageViewNoAds.visibility)
        assertEquals(View.VISIBLE, again.requireViewById<View>(R.id.textViewMenuNoAds).visibility)
        assertFalse(preference("noAdPurchased"))
    }

    /**
     * Ads wait 1000 ms after start: there are none at launch, then one banner view and an
     * interstitial. A stored noAdPurchased stops both.
     */
    @Test
    fun adsLoadOneSecondAfterStartUnlessNoAdsWasBought() {
        val activity = Device.launch().get()
        assertEquals(0, activity.frameLayoutAdContainer.childCount)
        step(1000)
        assertEquals(1, activity.frameLayoutAdContainer.childCount)
        assertNotNull(activity.interstitialAd)

        setPreference("noAdPurchased", true)
        val noAds = Device.launch().get()
        step(1000)
        assertEquals(0, noAds.frameLayoutAdContainer.childCount)
        assertNull(noAds.interstitialAd)
    }

    /**
     * autoTurnOn is false, so only the widget's FROM_WIDGET extra can turn the torch on when the
     * screen starts from that intent.
     */
    @Test
    fun widgetStartsHomeScreenWithTheFlashOn() {
        device()
        setPreference("autoTurnOn", false)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(FlashlightWidget::class.java, R.layout.flashlight_widget)
        widgets.getViewFor(id)!!.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra(HomeScreen.FROM_WIDGET, false))

        Device.launch(intent)
        assertTrue(Device.torchOn)
    }
}
