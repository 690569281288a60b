// Stand-in for the served AccordionTransformer, which is built against android.support.v4's ViewPager
// and so can't be given to androidx's. It folds each page like an accordion: scaled on the x axis from
// its outer edge, by how far it is from the centre.
package com.eftimoff.viewpagertransformers

import android.view.View
import androidx.viewpager.widget.ViewPager

class AccordionTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        page.pivotX = if (position < 0) 0f else page.width.toFloat()
        page.scaleX = if (position < 0) 1f + position else 1f - position
    }
}
