/*
 * Supplies the ten pages of the blink speed rotator to a ViewPager, each a fresh copy of one
 * layout with nothing bound per position. instantiateItem hands back the page view itself, which
 * is why isViewFromObject matches by identity and destroyItem can cast the object back to a View.
 */
package com.welnotec.flashlight.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.welnotec.flashlight.R

/**
 * The pages of the blink speed rotator: 0 keeps the flash steady, 1 to 9 are the blink speeds
 */
class ViewPagerBlinkRotatorAdapter(private val context: Context) : PagerAdapter() {

    override fun getCount(): Int = 10

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The page is inflated detached and then added by hand, because a PagerAdapter must put
        // its own views into the container.
        val page = LayoutInflater.from(context).inflate(R.layout.blink_rotator_page, container, false)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page
}
