package com.miterix.run_tracker

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Saves widget data as the app does, adds a widget and returns what it shows. */
    private fun showWidget(vararg values: Pair<String, Int>): View {
        val editor = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
        for ((key, value) in values) editor.putInt(key, value)
        editor.commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(MovnRiseWidgetProvider::class.java, R.layout.movnrise_widget_layout)
        return widgets.getViewFor(id)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun `the widget shows compact steps, streak and SP, and a tap opens MainActivity`() {
        val view = showWidget("widget_steps" to 1500, "widget_streak" to 7, "widget_sp" to 2_345_678)
        assertEquals("1.5k", view.text(R.id.widget_steps_value))
        assertEquals("7", view.text(R.id.widget_streak_value))
        assertEquals("2.3M", view.text(R.id.widget_sp_value))

        view.findViewById<View>(R.id.widget_container)!!.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun `a value under 1000 shows as is and a missing key as 0`() {
        val view = showWidget("widget_steps" to 999)
        assertEquals("999", view.text(R.id.widget_steps_value))
        assertEquals("0", view.text(R.id.widget_streak_value))
        assertEquals("0", view.text(R.id.widget_sp_value))
    }
}
