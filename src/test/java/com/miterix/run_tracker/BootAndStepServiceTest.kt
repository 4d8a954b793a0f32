package com.miterix.run_tracker

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class BootAndStepServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun bootStartsService(): Boolean {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService ?: return false
        return started.component!!.className == StepService::class.java.name
    }

    @Test
    fun `boot starts StepService when activity recognition is granted`() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertTrue(bootStartsService())
    }

    @Test
    fun `boot does not start StepService without activity recognition or location, nor on another action`() {
        assertFalse(bootStartsService())

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `StepService runs in the foreground and stores the step counter's total`() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build())

        val controller = Robolectric.buildService(StepService::class.java).create()
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The activity-recognition request hands Play services a broadcast for ActivityReceiver.
        val forReceiver = Intent(app, ActivityReceiver::class.java)
        assertNotNull(PendingIntent.getBroadcast(app, 0, forReceiver, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))

        val stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(stepCounter, floatArrayOf(1234f)).build()
        )
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals(1234L, prefs.getLong("flutter.steps", 0L))

        controller.destroy()
        assertFalse(shadowOf(sensorManager).hasListener(service))
    }
}
