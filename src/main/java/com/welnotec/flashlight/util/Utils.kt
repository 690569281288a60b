/*
 * Groups device helpers: torch on and off through the camera service, scaling a drawable to the
 * small icon size, a move sound, and a mapping from speed position to delay. The sound helper
 * keeps one MediaPlayer in object state and releases it before each new play, so at most one
 * player is held at a time. The torch helpers report failure as false rather than throwing.
 */
package com.welnotec.flashlight.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer

import com.welnotec.flashlight.R
import com.welnotec.flashlight.preferences.AppSharedPreferences

object Utils {

    /**
     * Shared across calls; set only by playMoveSound and cleared only by stopMediaPlayer.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Check the flashlight is supported or not in this device
     */
    fun isFlashSupported(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    /**
     * Trying to turn on the flashlight, return true if open success else false
     */
    fun flashLightOn(context: Context): Boolean =
            try {
                val cameraManager: CameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                // Always targets the first camera id; an empty id list or a camera access error
                // throws, which the catch turns into false.
                cameraManager.setTorchMode(cameraManager.cameraIdList[0], true)

                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

    /**
     * Trying to turn off the flashlight, return true if close success else false
     */
    fun flashLightOff(context: Context): Boolean =
            try {
                val cameraManager: CameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                cameraManager.setTorchMode(cameraManager.cameraIdList[0], false)

                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

    /**
     * Resize the drawable with the smaller icon size
     */
    fun resizeDrawable(context: Context, image: Drawable?): Drawable {
        // The cast requires a BitmapDrawable, so a null or any other drawable type throws here.
        val bitmap: Bitmap = (image as BitmapDrawable).bitmap
        val iconSize: Int = context.resources.getDimensionPixelSize(R.dimen.left_icon_small_size)
        // Scales to a square of the dimension size without filtering, so a non-square source loses
        // its aspect ratio.
        val scaleBitmap: Bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false)

        return BitmapDrawable(context.resources, scaleBitmap)
    }

    /**
     * Play flashlight move sound
     */
    fun playMoveSound(context: Context) {
        // Sound is treated as on unless the preference was explicitly set to false.
        if (AppSharedPreferences.getSharedBooleanDefaultTrue(context, "soundOn")) {
            // Releasing the previous player first cuts off a sound still playing, so quick
            // repeated moves don't stack players.
            stopMediaPlayer()

            mediaPlayer = MediaPlayer.create(context, R.raw.adjustment_move)
            // create returns null when the player can't be prepared, in which case nothing plays.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer?.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Stop music media player
     */
    private fun stopMediaPlayer() {
        // The safe calls make this a no-op when no player exists.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Return the sleep duration for the given speed position
     */
    fun getSleepDuration(position: Int): Long =
            when (position) {
                // Positions one to nine give shorter delays as they rise: 700 ms down to 100 ms in
                // steps of 100 through position seven, then 50 ms and 2 ms.
                1 -> {
                    700L
                }

                2 -> {
                    600L
                }

                3 -> {
                    500L
                }

                4 -> {
                    400L
                }

                5 -> {
                    300L
                }

                6 -> {
                    200L
                }

                7 -> {
                    100L
                }

                8 -> {
                    50L
                }

                9 -> {
                    2L
                }

                else -> {
                    // Any other position, including zero or a negative number, gives no delay.
                    0L
                }
            }
}
