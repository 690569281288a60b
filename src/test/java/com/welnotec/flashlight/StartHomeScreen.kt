/*
 * Launches the home screen under Robolectric on a simulated device, lets two seconds of
 * main-looper time pass, prints three text views and the torch state, and draws the window into a
 * PNG.
 */
package com.welnotec.flashlight

import android.graphics.Bitmap
import android.os.Looper
import kotlinx.android.synthetic.main.home_screen.textViewBatteryStatus
import kotlinx.android.synthetic.main.home_screen.textViewBlinkRotatorValue
import kotlinx.android.synthetic.main.home_screen.textViewCompassDegree
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app: launches HomeScreen through the manifest's MAIN/LAUNCHER intent on a device with a
 * flash camera, granted permissions, a battery at 75% and an orientation sensor, prints what the
 * screen shows and writes target/home_screen.png. Run it with: mvn test -Dtest=StartHomeScreen
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHomeScreen {

    @Test
    fun start() {
        Device.addFlashCamera()
        Device.grant()
        Device.battery(75, 100)
        Device.addOrientationSensor()
        val activity = Device.launch().get()
        Device.turnCompass(123f)
        // idleFor runs every main-looper task that falls due within two seconds of simulated time,
        // including the callbacks the stubs post to the main Handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Device.settle()

        println("Battery: ${activity.textViewBatteryStatus.text}")
        println("Compass: ${activity.textViewCompassDegree.text}")
        println("Blink speed: ${activity.textViewBlinkRotatorValue.text}")
        println("Torch on: ${Device.torchOn}")

        val view = activity.window.decorView
        // NATIVE graphics mode makes draw produce real pixels; a decor view that was never laid
        // out has zero size, and createBitmap would throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        // The path resolves against the working directory; PNG is lossless, so the quality of 100
        // has no effect.
        File("target/home_screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home_screen.png")
    }
}
