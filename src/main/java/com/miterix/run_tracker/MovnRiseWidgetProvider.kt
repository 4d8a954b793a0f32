/*
 * Redraws each requested home-screen widget from values in the SharedPreferences that home_widget
 * passes to onUpdate. For each widget id it builds fresh RemoteViews, fills the steps, streak and
 * sp fields and sets a tap action that opens MainActivity. The steps and sp values go through
 * formatCompact, while the streak is shown as a plain integer.
 */
package com.miterix.run_tracker

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

class MovnRiseWidgetProvider : HomeWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.movnrise_widget_layout)

            // Missing keys read as 0, so a widget shows zeros before the app has stored any
            // values.
            val steps = widgetData.getInt("widget_steps", 0)
            val streak = widgetData.getInt("widget_streak", 0)
            val sp = widgetData.getInt("widget_sp", 0)

            views.setTextViewText(R.id.widget_steps_value, formatCompact(steps))
            views.setTextViewText(R.id.widget_streak_value, streak.toString())
            views.setTextViewText(R.id.widget_sp_value, formatCompact(sp))

            // Tap to open app
            val pendingIntent: PendingIntent = HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java)
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Formats with one decimal and a k or M suffix: 999 → "999", 1500 → "1.5k", 2_340_000 →
     * "2.3M". String.format uses the default locale, so the decimal separator can be a comma.
     */
    private fun formatCompact(n: Int): String {
        return when {
            n < 1000 -> n.toString()
            n < 1_000_000 -> String.format("%.1fk", n / 1000.0)
            else -> String.format("%.1fM", n / 1_000_000.0)
        }
    }
}
