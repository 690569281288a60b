/*
 * Shows the bulb layout in an activity and raises its window to full brightness, over the system
 * setting, while this window is in front.
 */
package com.welnotec.flashlight.screen

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import com.welnotec.flashlight.R

/**
 * A screen light: the whole screen lit white at full window brightness
 */
class BulbScreen : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bulb_screen)

        // The params are assigned back to the window because changing the returned object alone
        // does not reach it.
        window.attributes = window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        }
    }
}
