/*
 * Shows a full-screen, non-interactive screensaver dream: a clock that fades in, a background
 * drawable picked by hour of day, and a weather line filled in once per dream. onAttachedToWindow
 * builds the layout and paints the first background. onDreamingStarted asks WeatherService for
 * weather and registers a time-tick receiver that repaints the background every minute, and
 * onDreamingStopped unregisters it. The background picker and the weather callback reach their
 * views through findViewById, so they depend on the layout set in onAttachedToWindow having been
 * applied first.
 */
package com.pririvia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.service.dreams.DreamService
import android.util.Log
import android.view.View
import android.widget.TextView
import java.util.Calendar

class SleepTimerDreamService : DreamService() {

    /**
     * Created on the first dream start and then kept, so later starts register this same instance
     * again.
     */
    private var timeTickReceiver: BroadcastReceiver? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With interactivity off, the dream itself wakes on user input; the overlay click listener
        // below also calls finish.
        isInteractive = false
        isFullscreen = true
        setContentView(R.layout.screensaver_layout)

        // Exit on any click (touch).
        findViewById<View>(R.id.screensaver_overlay).setOnClickListener { finish() }

        val clock = findViewById<View>(R.id.digital_clock)
        // Starts fully transparent so that the one-second animation fades the clock in from
        // nothing.
        clock.alpha = 0f
        clock.animate().alpha(1f).setDuration(1000).start()
        
        // Set background based on time of day
        updateScreensaverBackground()
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        // Try fetch weather if accessible
        val weatherView = findViewById<TextView>(R.id.screensaver_weather)
        val locationView = findViewById<TextView>(R.id.screensaver_location)
        try {
            val prefs = getSharedPreferences("SleepTimerPrefs", Context.MODE_PRIVATE)
            // This place is used when no location has been saved.
            val defaultLocation = prefs.getString("default_location", "Corfu, Greece")
            // The callback runs on the weather executor's thread, so the text views are set in a
            // post to the main thread.
            WeatherService.fetchCurrent(this, defaultLocation) { result ->
                val text = if (result != null) {
                    // Rounds to whole degrees, e.g. 21.6 becomes "22°C"; a missing temperature
                    // shows "--°C".
                    val temp = result.temperatureC?.let { String.format("%.0f\u00b0C", it) } ?: "--\u00b0C"
                    val desc = result.description ?: "--"
                    "$temp \u2022 $desc"
                } else {
                    "--\u00b0C \u2022 --"
                }
                
                // Update location
                val location = result?.location ?: "Current Location"
                weatherView.post {
                    weatherView.text = text
                    locationView.text = location
                }
            }
        } catch (_: Exception) { }
        
        // Start periodic background updates
        if (timeTickReceiver == null) {
            timeTickReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Only ACTION_TIME_TICK, which the system sends once a minute, triggers a
                    // repaint, so the background changes within a minute of crossing an hour
                    // boundary.
                    if (Intent.ACTION_TIME_TICK == intent?.action) {
                        updateScreensaverBackground()
                    }
                }
            }
        }
        
        // ACTION_TIME_TICK can only be received by a receiver registered in code, which is why it
        // is registered here rather than declared in the manifest.
        registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    override fun onDreamingStopped() {
        super.onDreamingStopped()
        
        // Unregister receiver
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // catch keeps that from propagating out of the service.
            timeTickReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) { /* ignore */ }
    }

    private fun updateScreensaverBackground() {
        try {
            val calendar = Calendar.getInstance()
            // HOUR_OF_DAY is 0 to 23 in the device's default time zone; for example, 17:45 gives
            // 17 and picks the sunset drawable.
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            
            // The ranges cover hours 0 to 20 without gaps; 21, 22 and 23 fall to the else branch
            // and get the night drawable.
            val backgroundResource = when {
                hour in 0..3 -> R.drawable.dynamic_bg_midnight
                hour in 4..5 -> R.drawable.dynamic_bg_predawn
                hour in 6..7 -> R.drawable.dynamic_bg_sunrise
                hour in 8..11 -> R.drawable.dynamic_bg_morning
                hour in 12..16 -> R.drawable.dynamic_bg_afternoon
                hour in 17..18 -> R.drawable.dynamic_bg_sunset
                hour in 19..20 -> R.drawable.dynamic_bg_dusk
                else -> R.drawable.dynamic_bg_night
            }
            
            findViewById<View>(R.id.screensaver_background).setBackgroundResource(backgroundResource)
        } catch (e: Exception) {
            // Errors are logged rather than thrown, because this also runs from the tick receiver
            // every minute.
            Log.e("SleepTimer", "Error updating screensaver background", e)
        }
    }

}
