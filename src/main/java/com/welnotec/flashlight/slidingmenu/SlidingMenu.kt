/*
 * Adds a settings panel over an activity's content and slides it in and out horizontally.
 * SlidingMenu inflates the panel, pins it to one edge and wires the no-ads entry to the caller's
 * callback. SlidingPanel holds the open flag and runs the translation animations, and toggle picks
 * open or close by that flag.
 */
package com.welnotec.flashlight.slidingmenu

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.welnotec.flashlight.R
import com.welnotec.flashlight.util.hide
import com.welnotec.flashlight.util.show

/**
 * The settings menu, which slides in over the screen from the left when leftMenu is set, else from
 * the right. It holds the no-ads entry.
 */
class SlidingMenu(
        activity: Activity,
        leftMenu: Boolean,
        rightMenu: Boolean,
        noAdVisible: Boolean,
        onNoAdsClick: () -> Unit
) {
    val slidingMenu: SlidingPanel

    private val noAdsEntry: View?

    init {
        // Inflated against a FrameLayout so that the layout's width stays in its FrameLayout.LayoutParams
        val panel = activity.layoutInflater.inflate(R.layout.sliding_menu, FrameLayout(activity), false)
        val layoutParams = panel.layoutParams as FrameLayout.LayoutParams
        // Neither flag set also gives the left: false and false yield true, so only rightMenu on
        // its own puts the menu on the right.
        val fromLeft = leftMenu || !rightMenu
        layoutParams.gravity = if (fromLeft) Gravity.START else Gravity.END
        activity.addContentView(panel, layoutParams)
        slidingMenu = SlidingPanel(panel, fromLeft)

        noAdsEntry = panel.findViewById(R.id.textViewMenuNoAds)
        noAdsEntry?.setOnClickListener { onNoAdsClick() }
        visibleNoAds(noAdVisible)
    }

    fun toggle() {
        // The flag flips as soon as a call starts, so a second tap during the 250 ms slide
        // reverses it.
        if (slidingMenu.isMenuOpened) slidingMenu.closeMenu(true)
        else slidingMenu.openMenu(true)
    }

    fun visibleNoAds(visible: Boolean) {
        if (visible) noAdsEntry?.show() else noAdsEntry?.hide()
    }

    /**
     * The sliding part of the menu
     */
    class SlidingPanel(private val panel: View, private val fromLeft: Boolean) {

        var isMenuOpened = false
            private set

        fun openMenu(animated: Boolean) {
            isMenuOpened = true
            panel.show()
            panel.translationX = if (animated) hiddenOffset() else 0f
            panel.animate().translationX(0f).setDuration(if (animated) 250 else 0)
        }

        fun closeMenu(animated: Boolean) {
            isMenuOpened = false
            // The end action checks the flag so that a reopen before this close ends does not hide
            // the panel as it slides back in.
            panel.animate().translationX(hiddenOffset()).setDuration(if (animated) 250 else 0)
                    .withEndAction { if (!isMenuOpened) panel.hide() }
        }

        /**
         * For a panel 300 wide this is -300 when it slides from the left and +300 from the right,
         * just past its own edge.
         */
        private fun hiddenOffset(): Float =
                if (fromLeft) -panel.layoutParams.width.toFloat() else panel.layoutParams.width.toFloat()
    }
}
