/*
 * Starts StepService as a foreground service when the boot-completed broadcast arrives. Other
 * actions are ignored, and the start is skipped when ServicePermissions denies it. Failures to
 * start are logged and swallowed, so the receiver never throws.
 */
package com.miterix.run_tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Starts the step counter service after device boot when permissions allow. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }
        // Below API 34 this check always passes; from 34 it needs activity recognition or location
        // permission.
        if (!ServicePermissions.canStartStepService(context)) {
            Log.w("BootReceiver", "Boot completed, but no activity/location permission yet - not starting StepService")
            return
        }
        Log.d("BootReceiver", "Boot completed, starting StepService")
        // Any exception from startForegroundService is caught and only logged.
        try {
            val serviceIntent = Intent(context, StepService::class.java)
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            Log.e("BootReceiver", "Failed to start StepService on boot: ${e.message}")
        }
    }
}
