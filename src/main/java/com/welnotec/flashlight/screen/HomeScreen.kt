/*
 * Runs a flashlight screen that switches the camera torch on, off or blinking, spins a compass
 * from the orientation sensor, shows the battery level and sells an in-app purchase that removes
 * ads. onCreate connects billing and builds the UI, then the permission check leads to initFlash,
 * which wires the power button and may press it at once. The power button sets isFlashON and
 * starts a loop on handler where blink and blinkFlash call each other until the flag turns false.
 * Below Android M the torch goes through the legacy Camera and its parameters; from M on it goes
 * through Utils.flashLightOn and flashLightOff.
 */
package com.welnotec.flashlight.screen

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.eftimoff.viewpagertransformers.AccordionTransformer
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.welnotec.flashlight.R
import com.welnotec.flashlight.adapter.ViewPagerBlinkRotatorAdapter
import com.welnotec.flashlight.preferences.AppSharedPreferences
import com.welnotec.flashlight.slidingmenu.SlidingMenu
import com.welnotec.flashlight.util.RateDialog
import com.welnotec.flashlight.util.Utils
import com.welnotec.flashlight.util.addDelay
import com.welnotec.flashlight.util.doTask
import com.welnotec.flashlight.util.hide
import com.welnotec.flashlight.util.show
import com.welnotec.flashlight.util.showInterstitialAd
import com.welnotec.flashlight.util.startLoadAd
import com.welnotec.flashlight.util.startLoadInterstitialAd
import kotlinx.android.synthetic.main.home_screen.*

class HomeScreen : Activity(), View.OnClickListener, SensorEventListener, PurchasesUpdatedListener {
    // Set only below M in initFlash; on newer devices both stay null, so every camera?. and
    // parameters?. call does nothing there.
    var parameters: Camera.Parameters? = null
    var camera: Camera? = null
    // The three request codes match the permission sets asked for in checkPermission. Code 300 has
    // no branch in onRequestPermissionsResult because initFlash has already run before that
    // request.
    private val BOTH_PERMISSION_REQUEST_CODE = 100
    private val CAMERA_PERMISSION_REQUEST_CODE = 200
    private val LOCATION_PERMISSION_REQUEST_CODE = 300
    // Assigned in startBillingClient, the first call in onCreate, so the sliding menu and no-ads
    // button find it set before they can start a purchase.
    private lateinit var billingClient: BillingClient

    private var slidingMenu: SlidingMenu? = null
    private var sensorManager: SensorManager? = null

    // Target angle of the last compass animation, the negated azimuth; it becomes the start angle
    // of the next one.
    private var currentDegree = 0f

    // True from the power press that turns the torch on until one that turns it off; each blink
    // step checks it and the loop ends when it is false.
    private var isFlashON = false

    // Read once from the launching intent; when true, initFlash turns the torch on even if auto
    // start is unchecked.
    private var isFromWidget = false

    // Created on the UI thread, so posted blink and off steps run there;
    // removeCallbacksAndMessages(null) on it drops every pending step at once.
    private val handler: Handler = Handler()

    private var soundPool: SoundPool? = null

    // Id returned by soundPool.load for the tick sound; play falls back to 0 if it is null.
    private var soundID: Int? = 0

    // Holds the loaded interstitial, or null after a failed load; openBulbScreen hands it over
    // when the bulb screen opens.
    var interstitialAd: InterstitialAd? = null

    // Page index picked in the blink pager. 0 keeps the torch steady; any other value is turned
    // into a blink period by Utils.getSleepDuration.
    private var seekBarValue = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_screen)

        // Billing starts first so billingClient is initialized before any menu or button can start
        // a purchase.
        startBillingClient()

        isFromWidget = intent.getBooleanExtra(FROM_WIDGET, false)

        initSlidingMenu()

        initCompass()

        initSeekBar()

        // Without flash support checkPermission is skipped, so initFlash never runs and the power
        // button gets no click listener.
        if (Utils.isFlashSupported(this)) checkPermission()
        else Toast.makeText(this, R.string.torch_not_supported, Toast.LENGTH_LONG).show()

        setOtherListeners()

        initBatteryLevel()

        // Paired with unregisterReceiver in onDestroy; from here on every battery change refreshes
        // the label.
        registerReceiver(batteryChangedReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        // The flag is written by checkExistingPurchase and onPurchasesUpdated, so a purchase only
        // stops ads from the next onCreate on.
        if (!AppSharedPreferences.getSharedBooleanDefaultFalse(this, "noAdPurchased")) loadAd()

        RateDialog.checkRateDialog(this)
    }

    private fun initSlidingMenu() {
        // The lambda reads the slidingMenu field, which is already assigned by the time the menu
        // invokes it; it closes the menu before the purchase sheet opens.
        slidingMenu = SlidingMenu(
            this,
            leftMenu = true,
            rightMenu = true,
            noAdVisible = true
        ) {
            slidingMenu?.slidingMenu?.closeMenu(true)
            startNoAdsPurchase()
        }
    }

    private fun initBatteryLevel() {
        // Sticky broadcast: returns the current battery state without registering a receiver
        registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let {
            setBatteryLevelText(
                getBatteryLevel(it)
            )
        }
    }

    private fun setOtherListeners() {
        setSoundIcon()

        imageViewBulbIcon?.setOnClickListener(this)
        imageViewSettingsIcon?.setOnClickListener(this)
        imageViewSound?.setOnClickListener(this)
    }

    private fun setSoundIcon() {
        if (AppSharedPreferences.getSharedBooleanDefaultTrue(
                this,
                "soundOn"
            )
        ) imageViewSound?.setImageResource(R.drawable.sound_on_icon_selector)
        else imageViewSound?.setImageResource(R.drawable.sound_off_icon_selector)
    }

    // Writes the percentage, then picks one of three icons by range; 50 gives "50%" with the level
    // two icon. A negative level fits no range, so only the text changes.
    private fun setBatteryLevelText(level: Int) {
        val strBattery = "$level%"
        textViewBatteryStatus?.text = strBattery
        when (level) {
            in 0..32 -> {
                val icon = ContextCompat.getDrawable(this, R.drawable.battery_level_one)
                textViewBatteryStatus?.setCompoundDrawablesWithIntrinsicBounds(
                    Utils.resizeDrawable(
                        this,
                        icon
                    ), null, null, null
                )
            }
            in 33..65 -> {
                val icon = ContextCompat.getDrawable(this, R.drawable.battery_level_two)
                textViewBatteryStatus?.setCompoundDrawablesWithIntrinsicBounds(
                    Utils.resizeDrawable(
                        this,
                        icon
                    ), null, null, null
                )
            }
            in 66..Int.MAX_VALUE -> {
                val icon = ContextCompat.getDrawable(this, R.drawable.battery_level_three)
                textViewBatteryStatus?.setCompoundDrawablesWithIntrinsicBounds(
                    Utils.resizeDrawable(
                        this,
                        icon
                    ), null, null, null
                )
            }
        }
    }

    private fun loadAd() {
        // Loading waits one second. Both callbacks given to startLoadAd start the same
        // interstitial load; showAd is empty, so the interstitial is only stored, not shown.
        addDelay(1000) {
            startLoadAd(this, frameLayoutAdContainer, {
                startLoadInterstitialAd(
                    this,
                    getInterstitialAd = { this.interstitialAd = it },
                    showAd = { },
                    adFailedToLoad = { this.interstitialAd = null })
            }, {
                startLoadInterstitialAd(
                    this,
                    getInterstitialAd = { this.interstitialAd = it },
                    showAd = { },
                    adFailedToLoad = { this.interstitialAd = null })
            })
        }
    }

    private fun initSeekBar() {
        // Pager pages stand for blink values, and the label starts at "0" to match page 0.
        textViewBlinkRotatorValue?.text = 0.toString()
        val viewPagerBlinkRotatorAdapter = ViewPagerBlinkRotatorAdapter(this)
        viewPagerBlinkRotatorCenter?.adapter = viewPagerBlinkRotatorAdapter
        viewPagerBlinkRotatorCenter?.setPageTransformer(true, AccordionTransformer())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttrib = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()
            // Two streams let a new tick start while the last is still playing; before Lollipop
            // the legacy constructor sets the same stream and count.
            soundPool = SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(audioAttrib)
                .build()
        } else soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)

        soundID = soundPool?.load(this, R.raw.adjustment_move, 1)

        viewPagerBlinkRotatorCenter?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Whether the previous scroll callback was already past the halfway offset.
            private var wasPastHalf = false

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
                val isSoundOn =
                    AppSharedPreferences.getSharedBooleanDefaultTrue(this@HomeScreen, "soundOn")
                // Both branches behave the same. A tick plays once each time the scroll passes the
                // halfway offset, not on every frame that stays past it.
                val passesHalf = positionOffset > 0.5 && !wasPastHalf
                // Updated only after passesHalf is computed; with offsets 0.4, 0.6, 0.7 the tick
                // fires at 0.6 alone.
                wasPastHalf = positionOffset > 0.5
                if (position != viewPagerBlinkRotatorCenter?.currentItem) {
                    if (passesHalf && isSoundOn) {
                        val audioManager =
                            this@HomeScreen.getSystemService(AUDIO_SERVICE) as AudioManager
                        val actVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        val baseVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // The 1f factor forces float division, so music volume 5 of 15 plays the
                        // tick at about 0.33 instead of 0 from integer division.
                        val percVol = 1f * actVol / baseVol

                        // Priority 1, loop 0 so the tick plays once, rate 1.0 for normal speed.
                        soundPool?.play(soundID ?: 0, percVol, percVol, 1, 0, 1.0f)
                    }
                } else {
                    if (passesHalf && isSoundOn) {
                        val audioManager =
                            this@HomeScreen.getSystemService(AUDIO_SERVICE) as AudioManager
                        val actVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        val baseVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val percVol = 1f * actVol / baseVol

                        soundPool?.play(soundID ?: 0, percVol, percVol, 1, 0, 1.0f)
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                textViewBlinkRotatorValue?.text = position.toString()
                // blink reads seekBarValue at every step, so a new page changes the period from
                // the next toggle on without restarting the loop.
                seekBarValue = position
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun initCompass() {
        // Only the manager is fetched here; the listener is registered in onResume and removed in
        // onPause.
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
    }

    private fun initFlash() {
        // An exception from Camera.open is printed and leaves camera null, so the torch steps
        // below M then do nothing.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                camera = Camera.open()
                parameters = camera?.parameters
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The power button is wired only here, so it stays inert until the camera permission is
        // granted.
        setListeners()

        // Auto start defaults to on; a simulated click on the power view runs the same path as a
        // user press.
        if (AppSharedPreferences.getSharedBooleanDefaultTrue(
                this,
                "autoTurnOn"
            ) || isFromWidget
        ) onClick(imageViewFlashPower)
    }

    private fun setListeners() {
        imageViewFlashPower?.setOnClickListener(this)
        imageViewNoAds?.setOnClickListener(this)
        // The box is checked before its listener is set, so restoring the saved value writes
        // nothing back.
        checkBoxAutoStartEnabled.isChecked =
            AppSharedPreferences.getSharedBooleanDefaultTrue(this, "autoTurnOn")
        checkBoxAutoStartEnabled.setOnCheckedChangeListener { _, isChecked ->
            AppSharedPreferences.setSharedBoolean(this, "autoTurnOn", isChecked)
        }
    }

    // With camera and location both missing, both are asked with code 100; with only camera
    // missing, code 200; with only location missing, the torch starts now and location is asked
    // with code 300; with both granted, the torch starts at once.
    private fun checkPermission() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION
            ), BOTH_PERMISSION_REQUEST_CODE
        )
        else if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST_CODE
        )
        else if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            initFlash()

            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else initFlash()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Only the first result decides, which is the camera entry because CAMERA comes first
            // in the requested array; a denied camera here shows no toast.
            BOTH_PERMISSION_REQUEST_CODE -> if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) initFlash()
            CAMERA_PERMISSION_REQUEST_CODE -> if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) initFlash()
            else Toast.makeText(this, R.string.permission_denied_text, Toast.LENGTH_SHORT)
                .show()
        }
    }

    // The flag and icon change at once, while the hardware is switched off 50 ms later on handler.
    private fun turnOffFlash() {
        isFlashON = false

        imageViewFlashPower?.setImageResource(R.drawable.flash_off_icon_selector)

        handler.postDelayed(
            {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Utils.flashLightOff(this)
                    else {
                        parameters?.flashMode = Camera.Parameters.FLASH_MODE_OFF
                        camera?.parameters = parameters
                        camera?.stopPreview()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            50
        )
    }

    private fun blinkFlash(lightOn: Boolean, duration: Long) {
        // Schedules the next step after duration ms; with duration 0 it is posted with no delay.
        // Once isFlashON is false nothing more is queued.
        if (isFlashON) handler.postDelayed({ blink(lightOn, duration) }, duration)
    }

    // Toggles the flash and schedules the next toggle; with no blink delay the flash just stays on
    private fun blink(lightOn: Boolean, duration: Long) {
        // lightOn names the state the step leaves: true switches the light off, false switches it
        // on. The power press passes true while the light is still dark, so with a period d the
        // light first comes on after about 2d. The second lambda given to doTask queues the next
        // step with the flag flipped and a period freshly computed from seekBarValue.
        if (isFlashON) doTask(
            {
                try {
                    if (lightOn) {
                        if (duration != 0L) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Utils.flashLightOff(this)
                            else {
                                parameters?.flashMode = Camera.Parameters.FLASH_MODE_OFF
                                camera?.parameters = parameters
                                camera?.stopPreview()
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Utils.flashLightOn(this)
                        else {
                            parameters?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                            camera?.parameters = parameters
                            camera?.startPreview()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return@doTask true
            },
            { blinkFlash(!lightOn, if (seekBarValue == 0) 0 else Utils.getSleepDuration(seekBarValue)) }
        )
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imageViewFlashPower -> {
                if (isFlashON) {
                    // Pending blink steps are removed first so none can switch the light back on
                    // after the off step.
                    handler.removeCallbacksAndMessages(null)
                    turnOffFlash()
                } else {
                    imageViewFlashPower?.setImageResource(R.drawable.flash_on_icon_selector)
                    isFlashON = true
                    blinkFlash(true, if (seekBarValue == 0) 0 else Utils.getSleepDuration(seekBarValue))
                }
            }
            R.id.imageViewBulbIcon -> openBulbScreen()
            R.id.imageViewSettingsIcon -> slidingMenu?.toggle()
            R.id.imageViewNoAds -> startNoAdsPurchase()
            R.id.imageViewSound -> {
                // The sound setting defaults to on, so the first press turns the tick off.
                val isSoundOn =
                    AppSharedPreferences.getSharedBooleanDefaultTrue(this, "soundOn")
                AppSharedPreferences.setSharedBoolean(this, "soundOn", !isSoundOn)
                setSoundIcon()
            }
        }
    }

    private fun openBulbScreen() {
        startActivity(Intent(this, BulbScreen::class.java))
        // The ad is handed over right after the bulb screen starts.
        showInterstitialAd(this, interstitialAd)
    }

    override fun onResume() {
        super.onResume()
        val degreeSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        // SENSOR_DELAY_GAME gives updates fast enough for the 110 ms animation in onSensorChanged.
        sensorManager?.registerListener(this, degreeSensor, SensorManager.SENSOR_DELAY_GAME)
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        if (sensorEvent.sensor.type == Sensor.TYPE_ORIENTATION) {
            // values[0] is the azimuth in degrees; it is negated so the dial turns against the
            // heading, for example heading 90 rotates it to -90.
            val degree = -sensorEvent.values[0]

            // The animation runs from the last target to the new one about the view centre, and
            // fillAfter keeps the dial at its final angle.
            val ra = RotateAnimation(
                currentDegree, degree, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )
            ra.duration = 110
            ra.fillAfter = true
            imageViewCompass?.startAnimation(ra)

            currentDegree = degree
            setCompassTextValue()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun setCompassTextValue() {
        val rotationInDegrees = currentDegree * -1
        // Math.round of a Float returns an Int and /100 is integer division, so 123.456 becomes
        // round(12345.6) = 12346, then 123, and whole degrees are shown.
        val dValue = Math.round(100 * rotationInDegrees) / 100
        val sDegree = dValue.toString()

        // Eight 45° sectors centred on each direction: 123° is above 112.5 and up to 157.5, giving
        // "123° ES", while 350° and 10° both read N.
        val direction: String = when {
            rotationInDegrees <= 22.5f || rotationInDegrees > 337.5f -> "$sDegree\u00B0 N"
            rotationInDegrees <= 67.5f -> "$sDegree\u00B0 EN"
            rotationInDegrees <= 112.5f -> "$sDegree\u00B0 E"
            rotationInDegrees <= 157.5f -> "$sDegree\u00B0 ES"
            rotationInDegrees <= 202.5f -> "$sDegree\u00B0 S"
            rotationInDegrees <= 247.5f -> "$sDegree\u00B0 WS"
            rotationInDegrees <= 292.5f -> "$sDegree\u00B0 W"
            else -> "$sDegree\u00B0 WN"
        }

        textViewCompassDegree?.text = direction
    }

    override fun onBackPressed() {
        // An open menu is closed first; only a back press with it closed leaves the screen.
        if (slidingMenu?.slidingMenu?.isMenuOpened == true) slidingMenu?.slidingMenu?.closeMenu(true)
        else super.onBackPressed()
    }

    private fun getBatteryLevel(batteryIntent: Intent): Int {
        val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // If either extra is absent the method returns 50 instead of dividing by -1.
        if (level == -1 || scale == -1) return 50
        // level 45 with scale 100 gives 45; level 90 with scale 200 gives 45 as well.
        return (level.toFloat() / scale.toFloat() * 100.0f).toInt()
    }

    // Fed by the ACTION_BATTERY_CHANGED registration in onCreate; each broadcast passes through
    // getBatteryLevel and refreshes the label and icon.
    private val batteryChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val batteryLevel = getBatteryLevel(intent)
            setBatteryLevelText(batteryLevel)
        }
    }


    override fun onDestroy() {
        unregisterReceiver(batteryChangedReceiver)
        // A flash that is still on is switched off as the power button does it: queued blinks are
        // dropped and the off step runs 50 ms later. An off step already queued is kept.
        if (isFlashON) {
            handler.removeCallbacksAndMessages(null)
            turnOffFlash()
        }
        // Frees the camera opened below M, so the next screen can open it, and the tick's sounds.
        camera?.release()
        soundPool?.release()
        super.onDestroy()
    }

    private fun startBillingClient() {
        // Passing this as listener routes purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Existing purchases are checked only after a successful setup; other results
                // leave the stored flag as it was.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) checkExistingPurchase()
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun checkExistingPurchase() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Any owned in-app purchase counts, whatever its product id; an empty list resets
                // the flag and shows the no-ads buttons again.
                if (purchases.isNotEmpty()) {
                    AppSharedPreferences.setSharedBoolean(this, "noAdPurchased", true)
                    imageViewNoAds.hide()
                    slidingMenu?.visibleNoAds(false)
                } else {
                    AppSharedPreferences.setSharedBoolean(this, "noAdPurchased", false)
                    imageViewNoAds.show()
                    slidingMenu?.visibleNoAds(true)
                }
            }
        }
    }

    private fun startNoAdsPurchase() {
        // When the client is not yet connected, the press does nothing.
        if (billingClient.isReady) {
            val noAdsList = ArrayList<String>()
            noAdsList.add("flashlight.no.ads")

            val skuDetailsParams =
                SkuDetailsParams.newBuilder().setSkusList(noAdsList).setType(BillingClient.SkuType.INAPP)

            // Details are asked for the single no-ads id, and the purchase sheet opens only for
            // the entry whose sku matches it.
            billingClient.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null) {
                        for (skuDetails in skuDetailsList) {
                            if (skuDetails.sku == "flashlight.no.ads") {
                                val billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build()
                                billingClient.launchBillingFlow(this, billingFlowParams)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            // Only the first purchase in the list is examined, and it counts only if one of its
            // skus matches the no-ads id, ignoring case, and it is PURCHASED.
            val purchase = purchases.firstOrNull()
            val items = purchase?.skus
            val purchaseSuccess = items?.any { it.equals("flashlight.no.ads", true) } == true
            if (purchaseSuccess && purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    // Unacknowledged purchases are acknowledged; the result callback is empty, so
                    // the flag below is set either way.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) {}
                }
                AppSharedPreferences.setSharedBoolean(this, "noAdPurchased", true)
                // Recreating reruns onCreate, which now skips loadAd, and the billing check there
                // hides the no-ads buttons.
                recreate()
            }
        }
    }

    companion object {
        /**
         * Intent extra key read in onCreate; a true value makes initFlash turn the torch on at
         * start.
         */
        const val FROM_WIDGET = "fromWidget"
    }
}
