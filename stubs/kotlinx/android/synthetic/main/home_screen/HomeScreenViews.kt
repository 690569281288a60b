// Stand-in for the view properties that the Kotlin Android Extensions compiler plugin generates from
// layout/home_screen.xml; that plugin can't run under Maven. Each property looks its view up by id.
package kotlinx.android.synthetic.main.home_screen

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.welnotec.flashlight.R

/**
 * The plugin caches each view per activity and gives null for a missing id, but this looks the
 * view up on every access and throws instead.
 */
private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

val Activity.imageViewBulbIcon: ImageView get() = view(R.id.imageViewBulbIcon)
val Activity.imageViewSettingsIcon: ImageView get() = view(R.id.imageViewSettingsIcon)
val Activity.imageViewSound: ImageView get() = view(R.id.imageViewSound)
val Activity.imageViewNoAds: ImageView get() = view(R.id.imageViewNoAds)
val Activity.imageViewFlashPower: ImageView get() = view(R.id.imageViewFlashPower)
val Activity.imageViewCompass: ImageView get() = view(R.id.imageViewCompass)
val Activity.textViewCompassDegree: TextView get() = view(R.id.textViewCompassDegree)
val Activity.textViewBatteryStatus: TextView get() = view(R.id.textViewBatteryStatus)
val Activity.textViewBlinkRotatorValue: TextView get() = view(R.id.textViewBlinkRotatorValue)
val Activity.viewPagerBlinkRotatorCenter: ViewPager get() = view(R.id.viewPagerBlinkRotatorCenter)
val Activity.checkBoxAutoStartEnabled: CheckBox get() = view(R.id.checkBoxAutoStartEnabled)
val Activity.frameLayoutAdContainer: FrameLayout get() = view(R.id.frameLayoutAdContainer)
