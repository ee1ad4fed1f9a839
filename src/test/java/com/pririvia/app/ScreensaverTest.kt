/*
 * Drives the screensaver through three ways in under Robolectric: the manual button on the main
 * screen, a timer whose selected action is 2, and the dream attached through its service
 * interface. Each test pins an hour, checks that hour's background drawable or the activity start
 * recorded by the shadow application, and taps the overlay to see the screen close. The default
 * time zone is saved when the test instance is built and restored after every test, so a changed
 * zone does not carry into the next test.
 */
package com.pririvia.app

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextClock
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensaverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Removes and returns the oldest recorded activity start, so each call consumes one start and
     * calls must follow the order the starts happened.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun screensaverButtonOpensTheScreensaverWhichShowsClockAndHourAndClosesOnClick() {
        // Hour 7 is the case that gives the sunrise background checked below.
        pinHour(7)
        val main = launchApp()
        main.findViewById<View>(R.id.manual_screensaver_button).performClick()
        val intent = nextStarted()
        assertEquals(ScreensaverActivity::class.java.name, intent.component!!.className)
        assertEquals("Corfu, Greece", intent.getStringExtra("location"))
        // Main finishes itself once it hands over to the screensaver.
        assertTrue(main.isFinishing)

        // The screensaver is built from the exact intent main sent, so it gets the same location
        // extra.
        val screensaver = Robolectric.buildActivity(ScreensaverActivity::class.java, intent).setup().get()
        assertTrue(screensaver.findViewById<View>(R.id.digital_clock).let { it is TextClock && it.isShown })
        assertEquals(R.drawable.dynamic_bg_sunrise, backgroundRes(screensaver.findViewById(R.id.screensaver_background)))
        screensaver.findViewById<View>(R.id.screensaver_overlay).performClick()
        assertTrue(screensaver.isFinishing)
    }

    @Test
    fun screensaverActionEndsInTheScreensaverThroughMainActivityAndTimerReceiver() {
        // An end time one second in the past with action 2 makes the launch go straight to the
        // screensaver, without any alarm firing.
        prefs().edit().putLong("timer_end_time", System.currentTimeMillis() - 1000).putInt("selected_action", 2).commit()
        val expired = launchApp()
        assertEquals(ScreensaverActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(expired.isFinishing)

        // On a device a dream cannot be started as an activity; this makes Robolectric refuse it too.
        shadowOf(app).checkActivities(true)
        // With the check on, a start only succeeds if it resolves to a declared activity.
        val main = launchApp()
        main.findViewById<Spinner>(R.id.action_spinner).setSelection(2)
        // single() below fails unless this click schedules exactly one alarm.
        main.findViewById<View>(R.id.btn_15).performClick()
        idle()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm is fired directly rather than by advancing the clock.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        assertEquals(ScreensaverActivity::class.java.name, nextStarted().component!!.className)
        // The receiver removes the stored end time once it has acted.
        assertFalse(prefs().contains("timer_end_time"))
    }

    @Test
    fun dreamAttachedThroughItsServiceInterfaceShowsTheHourRefreshesOnTickAndStops() {
        // Hour 2 gives the midnight background; hour 14 later gives afternoon.
        pinHour(2)
        // The overlay click is checked on the single activity collected here.
        val dreamActivities = mutableListOf<Activity>()
        val (service, dream) = attachDream(dreamActivities)
        val background = service.findViewById<View>(R.id.screensaver_background)
        assertTrue(service.findViewById<View>(R.id.digital_clock).isShown)
        assertEquals(R.drawable.dynamic_bg_midnight, backgroundRes(background))
        pinHour(14)
        // The minute tick makes the attached dream recompute its background from the newly pinned
        // hour, on the same view.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle()
        assertEquals(R.drawable.dynamic_bg_afternoon, backgroundRes(background))

        service.findViewById<View>(R.id.screensaver_overlay).performClick()
        assertTrue(dreamActivities.single().isFinishing)
        dream.detach()
        idle()
        // After detach, no receiver for the minute tick stays registered.
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) })
    }
}
