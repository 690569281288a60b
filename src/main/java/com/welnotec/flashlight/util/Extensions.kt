/*
 * Shared helpers: a main-thread handler for delayed work, one background thread whose results come
 * back on the main thread, view visibility shortcuts and a three-button dialog. Because doTask's
 * executor has a single thread, its tasks run one after another in submission order, and each
 * onDone is posted to the main thread only after its own task ends.
 */
package com.welnotec.flashlight.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

private val mainHandler = Handler(Looper.getMainLooper())

/**
 * With one thread, two tasks can never overlap. Device.settle reads this field and relies on that
 * order to wait for every task already submitted.
 */
private val taskExecutor = Executors.newSingleThreadExecutor()

/**
 * Run the block on the main thread after the given delay
 */
fun addDelay(delayMillis: Long, block: () -> Unit) {
    mainHandler.postDelayed(block, delayMillis)
}

/**
 * Run the task off the main thread, then hand its result to onDone on the main thread
 */
fun doTask(task: () -> Boolean, onDone: (Boolean) -> Unit) {
    taskExecutor.execute {
        val result = task()
        mainHandler.post { onDone(result) }
    }
}

fun View.hide() {
    // GONE also frees the view's layout space, unlike INVISIBLE.
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Show an alert dialog with three buttons, each in its own colour, and an icon beside the title
 */
fun Context.makeSimpleDialog(
        title: String,
        message: String,
        positiveButtonText: String,
        positiveListener: () -> Unit,
        negativeButtonText: String,
        negativeListener: () -> Unit,
        neutralButtonText: String,
        neutralListener: () -> Unit,
        positiveButtonColor: Int,
        negativeButtonColor: Int,
        neutralButtonColor: Int,
        isCancelable: Boolean,
        leftIconId: Int,
        isResizableIcon: Boolean
) {
    val icon = ContextCompat.getDrawable(this, leftIconId)
    val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setIcon(if (isResizableIcon) Utils.resizeDrawable(this, icon) else icon)
            .setPositiveButton(positiveButtonText) { _, _ -> positiveListener() }
            .setNegativeButton(negativeButtonText) { _, _ -> negativeListener() }
            .setNeutralButton(neutralButtonText) { _, _ -> neutralListener() }
            .setCancelable(isCancelable)
            .show()

    // The colours are set only after show(), because that is when the dialog creates its buttons.
    // The colour arguments are resource ids, not colour values.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, positiveButtonColor))
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, negativeButtonColor))
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, neutralButtonColor))
}
