// Replacement for the home_widget plugin's HomeWidgetProvider (not served here): an app widget
// provider whose update hands on the widget data, the preferences file into which the app saves
// widget values.
package es.antonborri.home_widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

abstract class HomeWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val widgetData = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        onUpdate(context, appWidgetManager, appWidgetIds, widgetData)
    }

    abstract fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    )

    companion object {
        const val PREFERENCES = "HomeWidgetPreferences"
    }
}
