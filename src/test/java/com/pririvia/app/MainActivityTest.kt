/*
 * Robolectric tests of the main screen as the package manager launches it: presets, +10, cancel,
 * reopening, the alarm's receiver, the settings dialog and the hour backgrounds. Each result is
 * read where the app leaves it: SleepTimerPrefs, the shadow AlarmManager's scheduled alarms,
 * started activities, toasts and the key log file. Time moves by idling the main looper. Tests
 * that pin the hour change the default time zone, and restoreZone puts it back after each one.
 */
package com.pririvia.app

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The environment variable must be set, or `!!` fails every test when the class is made.
     */
    private val keysSent = File(System.getenv("INPUT_STUB_LOG")!!)
    /**
     * Captured when the test instance is made, before any pinHour, so restoreZone can put it back.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun clearKeys() {
        // Deleted before each test so a readLines().single() sees only that test's key.
        keysSent.delete()
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Lets main-thread work posted by the click run before the test checks.
        idle()
    }

    private fun Activity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun opensOnMainScreenWithPresetsAndTheSavedDefaultAction() {
        val main = launchApp()
        // Each preset must be on screen with its minutes in its label.
        listOf(R.id.btn_15 to "15", R.id.btn_30 to "30", R.id.btn_45 to "45", R.id.btn_60 to "60", R.id.btn_90 to "90")
            .forEach { (id, minutes) ->
                assertTrue(main.findViewById<Button>(id).run { isShown && text.contains(minutes) })
            }
        val spinner = main.findViewById<Spinner>(R.id.action_spinner)
        // Spinner positions are the action codes stored in selected_action: 0, 1 and 2, in this
        // order.
        assertEquals(listOf("Shutdown TV", "Sleep Mode", "Screensaver"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // With no default_action saved the spinner starts at position 2, the same fallback the
        // widget's presets use.
        assertEquals("Screensaver", spinner.selectedItem)
        assertEquals(View.GONE, main.visibility(R.id.timer_container))

        // commit writes synchronously, before the second launch reads the value.
        prefs().edit().putInt("default_action", 1).commit()
        assertEquals("Sleep Mode", launchApp().findViewById<Spinner>(R.id.action_spinner).selectedItem)
    }

    @Test
    fun presetStartsTimerWithExactAlarmCountdownAndBackgroundOfTheHour() {
        // Pins the wall clock to 13:30, inside the 12..16 band, so the afternoon background is
        // expected.
        pinHour(13)
        val main = launchApp()
        main.findViewById<Spinner>(R.id.action_spinner).setSelection(1)
        val before = System.currentTimeMillis()
        main.click(R.id.btn_15)

        val end = prefs().getLong("timer_end_time", 0)
        // 900 000 ms after before, with up to 5 s of slack for the click.
        assertTrue(end - before in 900_000L..905_000L)
        assertEquals(1, prefs().getInt("selected_action", -1))
        // timer_duration holds the full preset length.
        assertEquals(900_000L, prefs().getLong("timer_duration", 0))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(end, alarm.triggerAtTime)
        // RTC_WAKEUP: the alarm is set by wall-clock time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals("com.pririvia.app.TIMER_COMPLETED", shadowOf(alarm.operation).savedIntent.action)

        val display = main.findViewById<TextView>(R.id.timer_display)
        assertEquals("15:00", display.text.toString())
        // 61 000 ms of looper time: 15:00 minus 61 s reads 13:59.
        idle(61_000)
        assertEquals("13:59", display.text.toString())
        assertEquals(View.GONE, main.visibility(R.id.main_content))
        assertEquals(View.VISIBLE, main.visibility(R.id.timer_container))
        assertEquals(R.drawable.dynamic_bg_afternoon, backgroundRes(main.findViewById(R.id.root_container)))
    }

    @Test
    fun dpadCentreOnTheFocusedPresetStartsTheTimer() {
        val main = launchApp()
        // requestFocus must succeed, so the preset is focusable from a remote.
        assertTrue(main.findViewById<Button>(R.id.btn_30).requestFocus())
        // A full down/up pair of DPAD_CENTER acts as a click on the focused button: 30 minutes,
        // stored as 1 800 000 ms.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        idle()
        assertEquals(1_800_000L, prefs().getLong("timer_duration", 0))
        assertEquals(View.VISIBLE, main.visibility(R.id.timer_container))
    }

    @Test
    fun plusTenMovesEndTimeAndAlarmOnlyWhileATimerRuns() {
        val main = launchApp()
        // +10 with no timer must write no end time and set no alarm.
        main.click(R.id.add_10_min_button)
        assertFalse(prefs().contains("timer_end_time"))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        main.click(R.id.btn_15)
        val end = prefs().getLong("timer_end_time", 0)
        // With a timer running, the end and the one alarm move by 600 000 ms together.
        main.click(R.id.add_10_min_button)
        assertEquals(end + 600_000, prefs().getLong("timer_end_time", 0))
        assertEquals(end + 600_000, alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals("+10 minutes added", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelButtonOrBackCancelsAlarmClearsStateAndBringsPresetsBack() {
        val main = launchApp()
        // Both ways out run on the same activity, each after a fresh 45-minute start, so the
        // second also proves the screen can start again after a cancel.
        val cancels = listOf<() -> Unit>(
            { main.click(R.id.cancel_button) },
            { main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); idle() }
        )
        for (cancel in cancels) {
            main.click(R.id.btn_45)
            cancel()
            assertTrue(alarms.scheduledAlarms.isEmpty())
            assertTrue(timerKeysCleared())
            assertEquals(View.VISIBLE, main.visibility(R.id.main_content))
            assertEquals(View.GONE, main.visibility(R.id.timer_container))
        }
        // Back cancels the timer instead of closing the activity.
        assertFalse(main.isFinishing)
    }

    @Test
    fun reopeningShowsTheRemainingTimeOrRunsTheExpiredTimersAction() {
        // End 90 500 ms away: the display shows 01:30 because leftover milliseconds are dropped.
        prefs().edit().putLong("timer_end_time", System.currentTimeMillis() + 90_500)
            .putInt("selected_action", 2).putLong("timer_duration", 600_000).commit()
        val running = launchApp()
        assertEquals("01:30", running.findViewById<TextView>(R.id.timer_display).text.toString())
        assertEquals(View.VISIBLE, running.visibility(R.id.timer_container))
        // Reopening during a timer reschedules the one alarm at the saved end.
        assertEquals(prefs().getLong("timer_end_time", 0), alarms.scheduledAlarms.single().triggerAtTime)

        // An end 1 s in the past with action 1: the launch runs the action at once, shows a toast,
        // clears the keys and shows the presets.
        prefs().edit().putLong("timer_end_time", System.currentTimeMillis() - 1000).putInt("selected_action", 1).commit()
        val expired = launchApp()
        assertEquals("keyevent 223", keysSent.readLines().single())
        assertEquals("Timer completed: Sleep Mode", ShadowToast.getTextOfLatestToast())
        assertTrue(timerKeysCleared())
        assertEquals(View.GONE, expired.visibility(R.id.timer_container))
    }

    @Test
    fun firedAlarmReachesTimerReceiverWhichRunsTheSavedAction() {
        val main = launchApp()
        val spinner = main.findViewById<Spinner>(R.id.action_spinner)

        // Each round picks the action on the spinner, starts 15 minutes and fires the one alarm as
        // the system would.
        spinner.setSelection(0)
        main.click(R.id.btn_15)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        // Action 0 starts an activity with the shutdown-request action.
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", shadowOf(app).nextStartedActivity.action)
        assertTrue(timerKeysCleared())

        spinner.setSelection(1)
        main.click(R.id.btn_15)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        // Action 1 writes exactly one key command to the log.
        assertEquals("keyevent 223", keysSent.readLines().single())
        assertTrue(timerKeysCleared())
    }

    @Test
    fun timerReceiverRunsNoActionForAnUnknownCodeButStillClearsTheState() {
        // Code 7 matches no action; the broadcast is sent directly, with no alarm behind it.
        prefs().edit().putLong("timer_end_time", 1L).putInt("selected_action", 7).putLong("timer_duration", 1L).commit()
        app.sendBroadcast(Intent("com.pririvia.app.TIMER_COMPLETED"))
        idle()
        // Nothing is started and no key log file is created, yet the three keys are still removed.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(keysSent.exists())
        assertTrue(timerKeysCleared())
    }

    @Test
    fun settingsDialogPreviewsBackgroundsOpensSupportSavesAndCancels() {
        val main = launchApp()
        // The dialog must open with the main spinner's current position, 1, and the default
        // location.
        main.findViewById<Spinner>(R.id.action_spinner).setSelection(1)
        main.click(R.id.settings_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val location = dialog.findViewById<EditText>(R.id.settings_location_input)
        val action = dialog.findViewById<Spinner>(R.id.settings_action_spinner)
        assertEquals("Corfu, Greece", location.text.toString())
        assertEquals(1, action.selectedItemPosition)

        val root = main.findViewById<View>(R.id.root_container)
        listOf(
            Triple(R.id.settings_test_midnight, "Midnight", R.drawable.dynamic_bg_midnight),
            Triple(R.id.settings_test_predawn, "Pre-Dawn", R.drawable.dynamic_bg_predawn),
            Triple(R.id.settings_test_sunrise, "Sunrise", R.drawable.dynamic_bg_sunrise),
            Triple(R.id.settings_test_morning, "Morning", R.drawable.dynamic_bg_morning),
            Triple(R.id.settings_test_afternoon, "Afternoon", R.drawable.dynamic_bg_afternoon),
            Triple(R.id.settings_test_sunset, "Sunset", R.drawable.dynamic_bg_sunset),
            Triple(R.id.settings_test_dusk, "Dusk", R.drawable.dynamic_bg_dusk),
            Triple(R.id.settings_test_night, "Night", R.drawable.dynamic_bg_night)
        ).forEach { (button, name, drawable) ->
            dialog.findViewById<Button>(button).performClick()
            idle()
            // Each test button sets the root background at once and names it in a toast.
            assertEquals(drawable, backgroundRes(root))
            assertEquals("Testing $name background", ShadowToast.getTextOfLatestToast())
        }

        dialog.findViewById<Button>(R.id.support_button).performClick()
        // The first press records the started intent; checkActivities(true) then makes starts with
        // no matching activity fail, so the second press must show the fallback toast.
        assertEquals("https://support.example/tip", shadowOf(app).nextStartedActivity.dataString)
        shadowOf(app).checkActivities(true)
        dialog.findViewById<Button>(R.id.support_button).performClick()
        idle()
        assertEquals("Could not open support page", ShadowToast.getTextOfLatestToast())

        location.setText("Oslo, Norway")
        action.setSelection(0)
        // Save stores location and action as defaults, updates the main spinner and closes the
        // dialog.
        dialog.findViewById<Button>(R.id.save_settings_button).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("Oslo, Norway", prefs().getString("default_location", null))
        assertEquals(0, prefs().getInt("default_action", -1))
        assertEquals(0, main.findViewById<Spinner>(R.id.action_spinner).selectedItemPosition)
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())

        main.click(R.id.settings_button)
        val second = ShadowAlertDialog.getLatestAlertDialog()
        // The next dialog reads the saved location back.
        assertEquals("Oslo, Norway", second.findViewById<EditText>(R.id.settings_location_input).text.toString())
        // Cancel only has to close the dialog.
        second.findViewById<Button>(R.id.cancel_settings_button).performClick()
        idle()
        assertFalse(second.isShowing)
    }

    @Test
    fun hourBandsPickTheBackgroundAtEachBoundary() {
        // Hours at the band edges, e.g. 3 still gives midnight while 4 gives pre-dawn, and 20
        // gives dusk while 21 gives night.
        mapOf(
            3 to R.drawable.dynamic_bg_midnight, 4 to R.drawable.dynamic_bg_predawn,
            5 to R.drawable.dynamic_bg_predawn, 6 to R.drawable.dynamic_bg_sunrise,
            8 to R.drawable.dynamic_bg_morning, 11 to R.drawable.dynamic_bg_morning,
            16 to R.drawable.dynamic_bg_afternoon, 17 to R.drawable.dynamic_bg_sunset,
            19 to R.drawable.dynamic_bg_dusk, 20 to R.drawable.dynamic_bg_dusk,
            21 to R.drawable.dynamic_bg_night, 23 to R.drawable.dynamic_bg_night
        ).forEach { (hour, drawable) ->
            pinHour(hour)
            // A fresh launch and timer for each hour under the pinned zone.
            val main = launchApp()
            main.click(R.id.btn_15)
            // The message names the hour, so a failure shows which band went wrong.
            assertEquals("hour $hour", drawable, backgroundRes(main.findViewById(R.id.root_container)))
        }
    }
}
