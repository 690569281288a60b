/*
 * Gives Robolectric tests a phone to act on: camera "0" faces back with a flash, permissions are
 * granted, battery state arrives as sticky broadcasts, compass headings are pushed to listeners
 * and screens are launched from an intent. settle waits until work passed between the main looper
 * and doTask's executor has finished, so a test can check the torch state straight after it.
 */
package com.welnotec.flashlight

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Looper
import com.welnotec.flashlight.screen.HomeScreen
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.ExecutorService

/** Plays the device's part under Robolectric: camera and flash, permissions, battery, sensor, looper. */
object Device {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val sensorManager get() = app.getSystemService(SensorManager::class.java)!!
    private val cameraManager get() = app.getSystemService(CameraManager::class.java)!!

    fun addFlashCamera() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val backCamera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(backCamera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(backCamera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameraManager).addCamera("0", backCamera)
        // Records the torch as off, so torchOn reads a known state before any screen starts.
        cameraManager.setTorchMode("0", false)
    }

    fun grant(vararg permissions: String = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)) =
        shadowOf(app).grantPermissions(*permissions)

    fun battery(vararg levelAndScale: Int) {
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
        // With no arguments the intent carries neither level nor scale. Two values are read as
        // level then scale, so 150 and 200 mean 75%.
        if (levelAndScale.isNotEmpty()) intent.putExtra(BatteryManager.EXTRA_LEVEL, levelAndScale[0])
            .putExtra(BatteryManager.EXTRA_SCALE, levelAndScale[1])
        // Because the broadcast is sticky, a receiver registered later still gets this state when
        // it registers.
        app.sendStickyBroadcast(intent)
        settle()
    }

    fun addOrientationSensor() = shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))

    fun turnCompass(heading: Float) {
        // addOrientationSensor must run first. The heading goes in values[0].
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)!!
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(heading, 0f, 0f)).build())
    }

    val torchOn get() = shadowOf(cameraManager).getTorchMode("0")

    /**
     * The class named in the intent is the one started, so a widget intent opens its own target.
     * setup takes the screen through create, start and resume.
     */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<HomeScreen> {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<HomeScreen>
        return Robolectric.buildActivity(screen, intent).setup().also { settle() }
    }

    /**
     * This is the private taskExecutor of Extensions.kt, read by reflection so that settle waits
     * on the same thread doTask uses.
     */
    private val flashTasks = Class.forName("com.welnotec.flashlight.util.ExtensionsKt").getDeclaredField("taskExecutor")
        .apply { isAccessible = true }.get(null) as ExecutorService

    /** Runs the main looper in turn with the flash's background toggles, ending with none of them running. */
    fun settle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idle()
        // An empty task on a one-thread executor finishes only after every earlier task, so get
        // waits for all of them. Five rounds cover chains of several hops between the two threads.
        flashTasks.submit {}.get()
    }
}
