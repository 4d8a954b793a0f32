package com.miterix.run_tracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Permission checks for foreground services that track physical activity. */
object ServicePermissions {
    fun hasActivityRecognition(context: Context): Boolean {
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29, so it counts as granted
        // below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Either fine or coarse location is enough.
     */
    fun hasLocation(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * On API 34 and above, StepService is started only when activity
     * recognition or location permission is granted.
     */
    fun canStartStepService(context: Context): Boolean {
        // Below API 34 no permission is required to start the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return hasActivityRecognition(context) || hasLocation(context)
    }
}
