/*
 * Runs the action chosen for an expired sleep timer when its broadcast arrives. onReceive reads
 * the action index from SleepTimerPrefs, dispatches to shutdown, sleep or screensaver, and then
 * clears the stored timer keys. The shutdown and screensaver actions each try a second approach if
 * the first throws. Every failure is logged rather than propagated, so the timer state is cleared
 * even when the action does nothing.
 */
package com.pririvia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class TimerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("SleepTimer", "TimerReceiver: Timer completed, executing action")
        
        // With a null context nothing runs, and the stored timer state is left as it is.
        context?.let { ctx ->
            val prefs = ctx.getSharedPreferences("SleepTimerPrefs", Context.MODE_PRIVATE)
            // Index 2 is used when no action was saved, so a missing preference still shows the
            // screensaver; any value other than 0, 1 or 2 matches no branch and runs nothing,
            // though the state is still cleared.
            val action = prefs.getInt("selected_action", 2) // default to screensaver
            
            Log.d("SleepTimer", "TimerReceiver: Executing action $action")
            
            // Each branch runs synchronously, so the keys below are removed only after the chosen
            // action returns.
            when (action) {
                0 -> executeShutdown(ctx)
                1 -> executeSleep(ctx)
                2 -> executeScreensaver(ctx)
            }
            
            // Clear timer state
            prefs.edit()
                .remove("timer_end_time")
                .remove("selected_action")
                .remove("timer_duration")
                .apply()
            
            // apply() writes asynchronously, so this log can appear before the removals are
            // persisted.
            Log.d("SleepTimer", "TimerReceiver: Action executed, state cleared")
        }
    }

    private fun executeShutdown(context: Context) {
        Log.d("SleepTimer", "TimerReceiver: Attempting to shutdown TV")
        try {
            // Try system shutdown intent
            val shutdownIntent = Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN").apply {
                putExtra("android.intent.extra.KEY_CONFIRM", false)
                // NEW_TASK is required because a receiver's context is not an Activity; starting
                // an activity from it without this flag throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(shutdownIntent)
        } catch (e: Exception) {
            Log.e("SleepTimer", "TimerReceiver: Shutdown failed, trying alternative", e)
            // Alternative: try to put TV to sleep instead
            try {
                // Reached only when startActivity throws; waitFor blocks onReceive until the shell
                // command exits.
                Runtime.getRuntime().exec("input keyevent 26").waitFor() // POWER key
            } catch (e2: Exception) {
                Log.e("SleepTimer", "TimerReceiver: All shutdown attempts failed", e2)
            }
        }
    }

    private fun executeSleep(context: Context) {
        Log.d("SleepTimer", "TimerReceiver: Attempting to enter sleep mode")
        try {
            // waitFor blocks onReceive until the shell command exits; only a thrown exception
            // reaches the catch.
            Runtime.getRuntime().exec("input keyevent 223").waitFor() // SLEEP key
        } catch (e: Exception) {
            Log.e("SleepTimer", "TimerReceiver: Sleep mode failed", e)
        }
    }

    private fun executeScreensaver(context: Context) {
        Log.d("SleepTimer", "TimerReceiver: Attempting to activate screensaver")
        try {
            val screensaverIntent = Intent(context, SleepTimerDreamService::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(screensaverIntent)
        } catch (e: Exception) {
            Log.e("SleepTimer", "TimerReceiver: Screensaver failed", e)
            // Fallback to ScreensaverActivity
            try {
                // Reached only when the first startActivity throws; it opens ScreensaverActivity
                // in a new task instead.
                val fallbackIntent = Intent(context, ScreensaverActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                Log.e("SleepTimer", "TimerReceiver: All screensaver attempts failed", e2)
            }
        }
    }
}
