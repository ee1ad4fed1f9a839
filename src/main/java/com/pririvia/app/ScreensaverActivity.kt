package com.pririvia.app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.util.Calendar

/**
 * Full-screen screensaver shown as an activity: the clock, the background of the hour, and the
 * weather for the "location" extra. A click anywhere closes it.
 */
class ScreensaverActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screensaver_layout)

        // The overlay covers the screen, so a click anywhere lands on it.
        findViewById<View>(R.id.screensaver_overlay).setOnClickListener { finish() }

        // Clock starts invisible and fades in over one second, as in the dream.
        val clock = findViewById<View>(R.id.digital_clock)
        clock.alpha = 0f
        clock.animate().alpha(1f).setDuration(1000).start()

        // The hour is 0–23 in the default time zone. For example, 13 falls in 12..16 and picks the
        // afternoon background, while 21–23 fall to the else branch.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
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

        val weatherView = findViewById<TextView>(R.id.screensaver_weather)
        val locationView = findViewById<TextView>(R.id.screensaver_location)
        // The location extra may be null. The callback can arrive off the main thread, so the
        // views are set through runOnUiThread.
        WeatherService.fetchCurrent(this, intent.getStringExtra("location")) { result ->
            runOnUiThread {
                // A null result or temperature shows "--°C". A temperature of 21.6 is shown as
                // "22°C".
                val temp = result?.temperatureC?.let { String.format("%.0f\u00b0C", it) } ?: "--\u00b0C"
                weatherView.text = "$temp \u2022 ${result?.description ?: "--"}"
                locationView.text = result?.location ?: "Current Location"
            }
        }
    }
}
