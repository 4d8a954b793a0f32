// Replacement for the home_widget plugin's HomeWidgetLaunchIntent (not served here): a pending
// intent that opens an activity of the app.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object HomeWidgetLaunchIntent {
    fun <T : Activity> getActivity(context: Context, activityClass: Class<T>): PendingIntent {
        val intent = Intent(context, activityClass)
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
