package com.miterix.run_tracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.util.Log
import com.google.android.gms.location.ActivityRecognition

/** The step counter service: counts steps in the foreground and feeds ActivityReceiver. */
class StepService : Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.step_channel_name), NotificationManager.IMPORTANCE_LOW)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.step_notification_title))
            .setSmallIcon(R.drawable.ic_stat_steps)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        // The sensor gives the running total of steps since boot; it is stored as is.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }

        requestActivityUpdates()
    }

    private fun requestActivityUpdates() {
        val intent = Intent(this, ActivityReceiver::class.java)
        // Mutable, so that Play services can add the recognition result to it.
        val pendingIntent = PendingIntent.getBroadcast(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        try {
            ActivityRecognition.getClient(this)
                .requestActivityUpdates(ACTIVITY_INTERVAL_MS, pendingIntent)
                .addOnFailureListener { Log.e("StepService", "Activity updates not available: ${it.message}") }
        } catch (e: Exception) {
            Log.e("StepService", "Activity updates not available: ${e.message}")
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putLong("flutter.steps", event.values[0].toLong()).apply()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "step_counter"
        private const val NOTIFICATION_ID = 1
        private const val ACTIVITY_INTERVAL_MS = 10_000L
    }
}
