/*
 * Makes every placed widget's button open HomeScreen with the FROM_WIDGET extra set to true, using
 * one pending intent and one RemoteViews for all widget ids.
 */
package com.welnotec.flashlight.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.welnotec.flashlight.R
import com.welnotec.flashlight.screen.HomeScreen

/**
 * Home-screen widget whose button opens HomeScreen with the flash turned on
 */
class FlashlightWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val intent = Intent(context, HomeScreen::class.java).putExtra(HomeScreen.FROM_WIDGET, true)
        val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val views = RemoteViews(context.packageName, R.layout.flashlight_widget)
        views.setOnClickPendingIntent(R.id.imageViewWidgetFlash, pendingIntent)
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
