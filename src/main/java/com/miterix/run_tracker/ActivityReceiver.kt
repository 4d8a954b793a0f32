/*
 * Handles activity-recognition broadcasts by keeping per-type counters, a per-day speed history
 * and a cheating flag in the Flutter shared preferences file. Each broadcast reads the last known
 * GPS speed and adds to counters for overspeeding and for the most probable detected activity. It
 * then reruns the anti-cheat checks against the accumulated counters and writes the result under
 * flutter.cheating_detected. The selected activity can move up from Walk to Run to Bike when a
 * faster type's counter is near the top. All state lives in preferences, so it carries across
 * broadcasts, and nothing here resets it.
 */
package com.miterix.run_tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import java.time.LocalDate
import java.time.ZoneId

class ActivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("ActivityReceiver", "📥 Received broadcast: ${intent.action}")

        // Broadcasts without a recognition result return before any preference is read or written.
        if (!ActivityRecognitionResult.hasResult(intent)) {
            Log.w("ActivityReceiver", "❌ Intent received but has no ActivityRecognitionResult. Action=${intent.action}")
            return
        }

        val result = ActivityRecognitionResult.extractResult(intent)!!
        val activity = result.mostProbableActivity

        val confidence = activity.confidence
        val type = activity.type

        // FlutterSharedPreferences and the flutter. key prefix are the names the Flutter
        // shared_preferences plugin uses on Android, so the Dart side can read these values.
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val selectedActivity = prefs.getString("flutter.selected_activity", "Run") ?: "Run"
        // This is the ISO date in the device zone, and it keys the speed history, so each calendar
        // day starts with an empty window.
        val today = LocalDate.now(ZoneId.systemDefault()).toString()
        val now = System.currentTimeMillis()

        // ---- Speed calculation ----
        var speedKmh = 0f
        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The last fix may be stale or null, and null gives 0 km/h, which later skips the
            // speed history entirely.
            val lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val speedMps = lastLocation?.speed ?: 0f
            // Converts metres per second to km/h, so 5 m/s becomes 18 km/h.
            val speedKmhCalc = speedMps * 3.6f

            // 🚨 Speeds too fast for the selected activity count toward the next faster activity
            try {
                // Overspeed is counted regardless of recognition confidence: Walk above 10 adds to
                // the running counter a_c_3, Run above 20 adds to the bicycle counter a_c_1, and
                // wheeled activities above 45 add to the vehicle counter a_c_0.
                if (selectedActivity == "Walk" && speedKmhCalc > 10f) {
                    val runningCount = prefs.getLong("flutter.a_c_3", 0L) + 1L
                    prefs.edit().putLong("flutter.a_c_3", runningCount).apply()
                } else if (selectedActivity == "Run" && speedKmhCalc > 20f) {
                    val bicycleCount = prefs.getLong("flutter.a_c_1", 0L) + 1L
                    prefs.edit().putLong("flutter.a_c_1", bicycleCount).apply()
                } else if ((selectedActivity == "Bike" || selectedActivity == "Inlines" || selectedActivity == "Roller Ski") && speedKmhCalc > 45f) {
                    val vehicleCount = prefs.getLong("flutter.a_c_0", 0L) + 1L
                    prefs.edit().putLong("flutter.a_c_0", vehicleCount).apply()
                }
            } catch (se: SecurityException) {
                Log.e("ActivityReceiver", "❌ Location permission missing", se)
            }

            // Only reached if the location lookup didn't throw, so a missing permission leaves
            // speedKmh at 0.
            speedKmh = speedKmhCalc
        } catch (se: SecurityException) {
            Log.e("ActivityReceiver", "❌ Location permission missing", se)
        }

        // ---- Activity counter increments ----
        val activityMap = mapOf(
            0 to "In Vehicle",
            1 to "On Bicycle",
            2 to "On Foot",
            3 to "Running",
            4 to "Walking",
            5 to "Still",
            6 to "Tilting",
            7 to "Unknown"
        )

        // Maps the Play services constants onto the indices 0 to 7 used in the a_c_ keys, and
        // every other type lands on 7.
        val mappedType = when (type) {
            DetectedActivity.IN_VEHICLE -> 0
            DetectedActivity.ON_BICYCLE -> 1
            DetectedActivity.ON_FOOT -> 2
            DetectedActivity.RUNNING -> 3
            DetectedActivity.WALKING -> 4
            DetectedActivity.STILL -> 5
            DetectedActivity.TILTING -> 6
            else -> 7
        }

        // Only detections with confidence of at least 75 are counted, but low-confidence
        // broadcasts still run every check below.
        if (confidence >= 75) {
            val key = "flutter.a_c_$mappedType"
            val prev = prefs.getLong(key, 0L)
            val newCount = prev + 1L
            prefs.edit().putLong(key, newCount).apply()
        }

        // ---- Dominant activity check ----
        val counters = (0..7).associateWith { id ->
            prefs.getLong("flutter.a_c_$id", 0L).toInt()
        }
        // Only the top count is used, and it serves as the reference for the auto-upgrade
        // threshold.
        val dominantEntry = counters.maxByOrNull { it.value }
        val dominantCount = dominantEntry?.value ?: 0

        // Anti-cheat constraints
        val inVehicleCount = counters[0] ?: 0
        val stillCount = counters[5] ?: 0
        val totalCount = counters.values.sum()
        val vehicleRatio = if (totalCount > 0) inVehicleCount.toFloat() / totalCount else 0f
        val stillRatio = if (totalCount > 0) stillCount.toFloat() / totalCount else 0f

        // 🚨 Heavy vehicle use
        var cheatingDetected = false
        var cheatReason = ""
        // Needs both conditions, so 5 vehicle of 10 total gives 0.5 and flags, while 3 vehicle
        // readings never flag at any ratio.
        if (inVehicleCount > 3 && vehicleRatio > 0.40f) {
            cheatingDetected = true
            cheatReason = "Vehicle activity detected (${(vehicleRatio*100).toInt()}%)"
        }

        // Speed-based anti-cheat with rolling history (per-day value)
        if (speedKmh > 0f) {
            val key = "flutter.speed_history_$today" // persist per-day
            // Activity names not listed fall back to 30 km/h.
            val maxSpeedThreshold = when (selectedActivity) {
                "Inlines" -> 40f
                "Hike" -> 12f
                "Bike" -> 45f
                "Roller Ski" -> 40f
                "Nordic Ski" -> 35f
                "E-Bike" -> 50f
                "Walk" -> 10f
                "Run" -> 22f
                "Trail Run" -> 22f
                else -> 30f
            }
            // Unparseable entries are dropped by toFloatOrNull rather than failing the whole list.
            val historyStr = prefs.getString(key, "") ?: ""
            // Parse into a mutable list of Floats
            val history = (if (historyStr.isNotEmpty()) historyStr.split(",").mapNotNull { it.toFloatOrNull() } else emptyList()).toMutableList()
            // Add the latest measured speed, trim buffer to last 20 entries (let's keep it a short rolling window)
            history.add(speedKmh)
            // One speed is added per call, so removing a single oldest entry keeps the window at
            // 20.
            if (history.size > 20) history.removeAt(0)

            // If most speeds in the window exceed the activity's threshold, flag as cheating
            if (history.size >= 10) {
                val avg = history.average().toFloat()
                // With 20 entries, 13 above the ceiling flags because 13 > 12, but 12 does not;
                // avg only feeds the message.
                if (history.count { it > maxSpeedThreshold } > history.size * 0.6) { // more than 60% are high
                    cheatingDetected = true
                    cheatReason = "Sustained high speed (avg ${"%.1f".format(avg)} km/h for $selectedActivity)"
                }
            }

            // Write the list back out at the specific date
            prefs.edit().putString(key, history.joinToString(",")).apply()
        }

        // Stationary mismatch
        if (!setOf("Walk", "Hike", "Bike", "E-Bike", "Inlines", "Roller Ski", "Nordic Ski").contains(selectedActivity)) {
            // Applies only to Run, Trail Run and unlisted activities, e.g. 22 still of 31 total
            // gives about 0.71 and flags.
            if (stillCount > 18 && stillRatio > 0.65f && totalCount > 30) {
                cheatingDetected = true
                cheatReason = "Too much stationary time (${(stillRatio*100).toInt()}%)"
            }
        }

        val runCount = counters[3] ?: 0
        val walkCount = counters[4] ?: 0
        val bikeCount = counters[1] ?: 0
        // For example, walk 12, run 3 and total 25 flag because 12 > 9.
        if (selectedActivity == "Run" && walkCount >= 10 && walkCount > runCount * 3 && totalCount > 20) {
            cheatingDetected = true
            // Later checks overwrite cheatReason, so only the last matching reason is logged.
            cheatReason = "Activity mismatch: Walking detected but Run selected"
        }

        // Write cheating detection flag
        prefs.edit().putBoolean("flutter.cheating_detected", cheatingDetected).apply()
        // The flag above is rewritten on every broadcast, so one where no check matches sets it
        // back to false.
        if (cheatingDetected) {
            Log.w("ActivityReceiver", "🚫 Cheating detected: $cheatReason")
        }

        // Auto-upgrade mode
        val workoutTypeMap = mapOf(
            "Walk" to 1,
            "Run" to 2,
            "Bike" to 3
        )
        // counters keeps key order 0 to 7, so Bike (1) is tried before Run (3) and Walk (4), and
        // the first upgrade found is stored before returning.
        for ((candidate, count) in counters) {
            // A count within 70% of the top qualifies, e.g. 7 against a top of 10.
            val isDominant = count >= dominantCount * 0.7
            if (!isDominant) continue

            val candidateLabel = when (candidate) {
                1 -> "Bike"
                3 -> "Run"
                4 -> "Walk"
                else -> null
            }

            // Activities outside the map get order 0, so a dominant Walk, Run or Bike counter
            // replaces them, e.g. Hike becomes Walk.
            val currentOrder = workoutTypeMap[selectedActivity] ?: 0
            val candidateOrder = workoutTypeMap[candidateLabel] ?: 0

            if (candidateLabel != null && candidateOrder > currentOrder) {
                prefs.edit().putString("flutter.selected_activity", candidateLabel).apply()
                Log.w("ActivityReceiver", "🔁 Upgraded to $candidateLabel (count=$count, dominant=$dominantCount)")
                return
            }
        }
    }
}
