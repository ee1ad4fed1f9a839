/*
 * Checks the weather and place lines that the settings dialog, the screensaver and the dream show,
 * against answers from a WeatherStandIn HTTP server started before each test. The JVM's
 * http.proxyPort is set to that server's port, so the app's weather requests reach it, and the
 * earlier value is put back after the test. Each helper opens one screen, waits for the weather
 * text to fill in, and returns it paired with the place text, so a single assertEquals compares
 * both.
 */
package com.pririvia.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubs.WeatherStandIn

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val standIn = WeatherStandIn()
    /**
     * The value held before the test, put back in stopStandIn.
     */
    private val closedPort = System.getProperty("http.proxyPort")

    @Before
    fun startStandIn() {
        standIn.start()
        // The server is bound to an ephemeral port, so the number is read from it at run time.
        System.setProperty("http.proxyPort", standIn.port.toString())
    }

    @After
    fun stopStandIn() {
        standIn.stop()
        System.setProperty("http.proxyPort", closedPort)
    }

    /** The weather and place lines of the settings dialog, opened from the main screen. */
    private fun settingsWeather(): Pair<String, String> {
        // idle() lets the click's dialog be shown before it is looked up.
        launchApp().findViewById<View>(R.id.settings_button).performClick()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The weather text is awaited because it arrives after the dialog shows; the place text is
        // read at once.
        return awaitText(dialog.findViewById(R.id.settings_weather_text)) to
            dialog.findViewById<TextView>(R.id.settings_location_text).text.toString()
    }

    private fun screensaverWeather(location: String): Pair<String, String> {
        // Only the location extra matters, as in the intent main sends.
        val intent = Intent(Intent.ACTION_MAIN).putExtra("location", location)
        val screensaver = Robolectric.buildActivity(ScreensaverActivity::class.java, intent).setup().get()
        return awaitText(screensaver.findViewById(R.id.screensaver_weather)) to
            screensaver.findViewById<TextView>(R.id.screensaver_location).text.toString()
    }

    @Test
    fun settingsDialogShowsTheSavedPlacesWeatherTheFallbackOrPlaceholders() {
        prefs().edit().putString("default_location", "Corfu, Greece").commit()
        // The name with its country matches the geocoder just as the bare name does.
        assertEquals("22°C • Cloudy" to "Corfu, Greece", settingsWeather())

        // A place that the geocoder does not know gets the fallback coordinates' weather (Bucharest).
        prefs().edit().putString("default_location", "Atlantis").commit()
        assertEquals("8°C • Rain" to "Atlantis", settingsWeather())

        // With the server stopped, requests fail and the dialog falls back to placeholders and a
        // generic place name.
        standIn.stop()
        assertEquals("--°C • --" to "Current Location", settingsWeather())
    }

    @Test
    fun screensaverShowsTheWeatherOfTheLocationItWasOpenedWith() {
        assertEquals("-3°C • Snow" to "Oslo, Norway", screensaverWeather("Oslo, Norway"))
    }

    @Test
    fun weatherCodesMapToWordsAndAnUnlistedCodeShowsADash() {
        assertEquals("8°C • Rain" to "Bucharest", screensaverWeather("Bucharest"))
        // Reykjavik's weather code has no word, so only the condition part shows a dash.
        assertEquals("1°C • --" to "Reykjavik", screensaverWeather("Reykjavik"))
    }

    @Test
    fun dreamShowsTheWeatherOfTheSavedDefaultLocation() {
        // The dream takes its place from the saved default, not from an intent.
        prefs().edit().putString("default_location", "Corfu").commit()
        // An earlier fetch holds WeatherService's one thread, so the answer comes, as on a slow
        // network, after the dream's window is laid out.
        val slowNetwork = CountDownLatch(1)
        WeatherService.fetchCurrent(RuntimeEnvironment.getApplication(), "Corfu") { slowNetwork.await() }
        // The hold ends even when the dream fails to attach, so later fetches are not stuck.
        val (service, _) = try {
            // idle(100) lets the dream finish laying out while the fetch is still held.
            attachDream(mutableListOf<Activity>()).also { idle(100) }
        } finally {
            slowNetwork.countDown()
        }
        // After countDown the queued Corfu fetch runs and the text fills in.
        assertEquals("22°C • Cloudy", awaitText(service.findViewById(R.id.screensaver_weather)))
        assertEquals("Corfu", service.findViewById<TextView>(R.id.screensaver_location).text.toString())
    }
}
