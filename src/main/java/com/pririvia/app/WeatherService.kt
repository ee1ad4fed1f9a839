/*
 * Fetches the current temperature and a short weather description for a named place on a single
 * background thread, and passes the outcome to a callback on that same thread. fetchCurrent
 * geocodes the name to coordinates, queries the open-meteo forecast for them, maps the weather
 * code to text, and reports a WeatherResult, or null if the forecast step throws. A geocoding
 * failure falls back to a default place and then to fixed coordinates, so a forecast is still
 * requested. Callers must switch threads themselves before touching views.
 */
package com.pririvia.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

object WeatherService {
    /**
     * A single worker runs requests one at a time in submission order, so a slow fetch delays
     * every later one.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Passes no custom place, so the default place name is geocoded.
     */
    fun fetchCurrent(context: Context, callback: (WeatherResult?) -> Unit) {
        fetchCurrent(context, null, callback)
    }
    
    fun fetchCurrent(context: Context, customLocation: String?, callback: (WeatherResult?) -> Unit) {
        executor.execute {
            try {
                // Get coordinates for the location
                val coords = if (!customLocation.isNullOrEmpty()) {
                    getCoordinatesForLocation(customLocation)
                } else {
                    getCoordinatesForLocation("Corfu, Greece") // Default fallback
                } ?: Pair(44.4268, 26.1025) // Final fallback Bucharest coordinates
                
                val (lat, lon) = coords
                // Simple free weather: open-meteo without API key
                val url = URL(
                    "http://api.open-meteo.com/v1/forecast?latitude=${lat}&longitude=${lon}&current=temperature_2m,weather_code&timezone=auto"
                )
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    // Timeouts are in milliseconds, so connect and read each get 8 seconds, and
                    // each fetch makes two such requests: geocoding, then the forecast.
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                // For an HTTP error status, inputStream throws, which lands in the catch below and
                // yields callback(null).
                conn.inputStream.use { input ->
                    val text = input.reader().readText()
                    Log.d("SleepTimer", "Weather API response: $text")
                    val json = JSONObject(text)
                    val current = json.optJSONObject("current")
                    // temperatureC is null only when the "current" object is missing from the
                    // response.
                    val temp = current?.optDouble("temperature_2m")
                    val code = current?.optInt("weather_code")
                    // A null code gives a null description, which the dream shows as "--".
                    val desc = codeToDescription(code)
                    // With no custom name the default place supplied the coordinates, so it is
                    // the label.
                    val locationName = if (customLocation.isNullOrEmpty()) "Corfu, Greece" else customLocation
                    Log.d("SleepTimer", "Weather parsed - Temp: $temp°C, Code: $code, Desc: $desc, Location: $locationName")
                    // The callback runs on the executor thread inside the use block, so the stream
                    // closes only after the callback returns.
                    callback(WeatherResult(temperatureC = temp, description = desc, location = locationName))
                }
            } catch (e: Exception) {
                Log.e("SleepTimer", "Weather fetch failed", e)
                // Geocoding catches its own errors, so this path covers failures of the forecast
                // request and its parsing.
                callback(null)
            }
        }
    }

    private fun getLatLon(context: Context): Pair<Double, Double>? {
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers = lm.getProviders(true)
            var best: Location? = null
            for (p in providers) {
                val l = lm.getLastKnownLocation(p) ?: continue
                if (best == null || l.accuracy < best.accuracy) {
                    best = l
                }
            }
            best?.let { Pair(it.latitude, it.longitude) }
        } catch (_: Exception) { null }
    }
    
    private fun getCoordinatesForLocation(location: String): Pair<Double, Double>? {
        return try {
            // UTF-8 form encoding makes the name URL-safe; for example, "New York" becomes
            // "New+York".
            val encodedLocation = URLEncoder.encode(location, "UTF-8")
            val url = URL("http://geocoding-api.open-meteo.com/v1/search?name=${encodedLocation}&count=1&language=en&format=json")
            Log.d("SleepTimer", "Geocoding URL: $url")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
            }
            conn.inputStream.use { input ->
                val text = input.reader().readText()
                Log.d("SleepTimer", "Geocoding response: $text")
                val json = JSONObject(text)
                val results = json.optJSONArray("results")
                // An absent or empty results array means no match and returns null, which sends
                // fetchCurrent to its next fallback.
                if (results != null && results.length() > 0) {
                    val result = results.getJSONObject(0)
                    // getDouble throws if the field is missing; that exception is caught below and
                    // also gives null.
                    val lat = result.getDouble("latitude")
                    val lon = result.getDouble("longitude")
                    Log.d("SleepTimer", "Geocoding success - Lat: $lat, Lon: $lon for $location")
                    Pair(lat, lon)
                } else {
                    Log.w("SleepTimer", "No geocoding results found for: $location")
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("SleepTimer", "Geocoding failed for: $location", e)
            null
        }
    }

    private fun codeToDescription(code: Int?): String? {
        // Codes not listed here, and null, give a null description.
        return when (code) {
            0 -> "Clear"
            1, 2, 3 -> "Cloudy"
            45, 48 -> "Fog"
            51, 53, 55 -> "Drizzle"
            61, 63, 65 -> "Rain"
            71, 73, 75 -> "Snow"
            80, 81, 82 -> "Showers"
            95 -> "Thunder"
            96, 99 -> "Storm"
            else -> null
        }
    }
}
