package com.miterix.run_tracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ActivityReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Broadcasts a detection to ActivityReceiver as Play services does. */
    private fun detect(type: Int, confidence: Int = 80) {
        val result = ActivityRecognitionResult(DetectedActivity(type, confidence), System.currentTimeMillis(), 1_000L)
        val intent = Intent(app, ActivityReceiver::class.java)
            .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun counters(vararg counts: Pair<Int, Long>) {
        val editor = prefs.edit()
        for ((id, count) in counts) editor.putLong("flutter.a_c_$id", count)
        editor.commit()
    }

    private val cheating get() = prefs.getBoolean("flutter.cheating_detected", false)

    @Test
    fun `only a detection with confidence of 75 or more is counted`() {
        detect(DetectedActivity.RUNNING, confidence = 75)
        detect(DetectedActivity.RUNNING, confidence = 74)
        assertEquals(1L, prefs.getLong("flutter.a_c_3", 0L))
    }

    @Test
    fun `too much vehicle time flags, and a clean pass clears the flag`() {
        counters(0 to 4L)
        detect(DetectedActivity.IN_VEHICLE)
        assertTrue(cheating)

        counters(3 to 20L)
        detect(DetectedActivity.RUNNING)
        assertFalse(cheating)
    }

    @Test
    fun `sustained high speed over the activity's threshold flags, kept per day`() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { speed = 10f } // 36 km/h, over Run's 22
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(fix)
        // Running dominates, so the speed-raised bike counter does not switch the activity.
        counters(3 to 100L)

        repeat(9) { detect(DetectedActivity.RUNNING) }
        assertFalse(cheating)
        detect(DetectedActivity.RUNNING)
        assertTrue(cheating)

        val today = LocalDate.now(ZoneId.systemDefault())
        val history = prefs.getString("flutter.speed_history_$today", "")!!.split(",")
        assertEquals(10, history.size)
        assertEquals(36f, history.last().toFloat(), 0.01f)
        assertEquals(10L, prefs.getLong("flutter.a_c_1", 0L))
        assertEquals("Run", prefs.getString("flutter.selected_activity", "Run"))
    }

    @Test
    fun `too much stationary time flags a Run`() {
        counters(5 to 20L, 3 to 10L)
        detect(DetectedActivity.STILL)
        assertTrue(cheating)
    }

    @Test
    fun `walking while Run is selected flags`() {
        counters(4 to 12L, 3 to 3L, 2 to 6L)
        detect(DetectedActivity.WALKING)
        assertTrue(cheating)
    }

    @Test
    fun `a dominant Run count upgrades a selected Walk to Run`() {
        prefs.edit().putString("flutter.selected_activity", "Walk").commit()
        counters(3 to 10L, 4 to 2L)
        detect(DetectedActivity.RUNNING)
        assertEquals("Run", prefs.getString("flutter.selected_activity", null))
    }
}
