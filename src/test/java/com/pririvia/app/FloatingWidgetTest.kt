/*
 * Robolectric tests of the floating widget working alongside the main screen. They click through
 * launchApp's activity, hand the service starts it queues to a single FloatingTimerService
 * controller, and find the overlay among the window manager's views. Each test checks the
 * preferences, the single alarm and the two countdown displays against each other. A change to the
 * shared keys, the TIMER_* broadcasts or the alarm's intent shows up here.
 */
package com.pririvia.app

import android.app.Activity
import android.app.AlarmManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's AlarmManager; scheduledAlarms lists what both the service and the main
     * screen set.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * One controller per test, made on the first start, so later SHOW, HIDE and TOGGLE intents
     * reach the same instance and its widgetView, as with a real started service.
     */
    private var service: ServiceController<FloatingTimerService>? = null

    /** Delivers the intents that the app sent with startService, as the system does, to one service. */
    private fun runStartedServices() {
        while (true) {
            // Each queued intent is taken once; the loop ends when the queue is empty.
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(FloatingTimerService::class.java).create().also { service = it }
            // Runs onStartCommand with this intent; the service reads neither flags nor startId.
            controller.withIntent(intent).startCommand(0, 0)
        }
    }

    /** The floating widget drawn over other apps, or null when none is. */
    private fun widget(): View? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .firstOrNull { it.findViewById<View>(R.id.floating_timer_display) != null }

    /**
     * An id missing under this view ends the test with a null-pointer error.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idle first so main-thread work from the click runs, then deliver any service starts it
        // made.
        idle()
        runStartedServices()
    }

    @Test
    fun widgetButtonTogglesTheWidgetOnlyWithTheOverlayPermission() {
        val main = launchApp()
        main.click(R.id.floating_widget_button)
        // Without the overlay permission the button asks for it instead: an overlay-settings
        // intent for this package, a toast, and no widget.
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        assertEquals("package:com.pririvia.app", request.dataString)
        assertEquals("Enable 'Display over other apps' and return", ShadowToast.getTextOfLatestToast())
        assertNull(widget())

        // Once permission is granted the same button toggles: the first press shows the widget,
        // the second removes it.
        ShadowSettings.setCanDrawOverlays(true)
        main.click(R.id.floating_widget_button)
        assertTrue(widget()!!.isShown)
        main.click(R.id.floating_widget_button)
        assertNull(widget())
    }

    @Test
    fun startingATimerShowsTheWidgetCountingDownTheSameEndTime() {
        ShadowSettings.setCanDrawOverlays(true)
        val main = launchApp()
        main.click(R.id.btn_15)
        // The widget counts from the saved end time, a few milliseconds after the main screen began.
        fun seconds(text: String) = text.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        // Two checks a minute apart: shown seconds must be 899..900, then 839..840, and the main
        // display may lead the widget by at most one second.
        for (elapsed in listOf(0, 60)) {
            val shown = seconds(widget()!!.text(R.id.floating_timer_display))
            assertTrue(shown in 899 - elapsed..900 - elapsed)
            assertTrue(seconds(main.findViewById<TextView>(R.id.timer_display).text.toString()) - shown in 0..1)
            // Advances the main looper's clock so both countdowns tick without real waiting.
            idle(60_000)
        }
    }

    @Test
    fun widgetPresetPlusTenAndCancelDriveTheTimerThatTheMainScreenMirrors() {
        ShadowSettings.setCanDrawOverlays(true)
        // A widget preset copies default_action into selected_action, so 1 is expected below.
        prefs().edit().putInt("default_action", 1).commit()
        val main = launchApp()
        main.click(R.id.floating_widget_button)
        val widget = widget()!!
        widget.findViewById<View>(R.id.floating_expand_button).performClick()
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.floating_expanded_layout).visibility)

        // Taken before the click, so the end must lie 1 800 000 ms past it, with 5 s of slack.
        val before = System.currentTimeMillis()
        widget.findViewById<View>(R.id.floating_btn_30).performClick()
        idle()
        val end = prefs().getLong("timer_end_time", 0)
        assertTrue(end - before in 1_800_000L..1_805_000L)
        assertEquals(1, prefs().getInt("selected_action", -1))
        // One alarm, at the saved end, carrying the action the app's completion receiver listens
        // for.
        assertEquals(end, alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals("com.pririvia.app.TIMER_COMPLETED", shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.action)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.timer_container).visibility)
        assertTrue(widget.text(R.id.floating_timer_display_expanded) in listOf("30:00", "29:59"))
        assertTrue(main.window.decorView.text(R.id.timer_display) in listOf("30:00", "29:59"))

        // +10 from the widget, then +10 from the main screen, must stack on one end time and one
        // alarm: end + 600 000, then end + 1 200 000.
        widget.findViewById<View>(R.id.floating_add_10_min).performClick()
        idle()
        assertEquals(end + 600_000, prefs().getLong("timer_end_time", 0))
        assertEquals(end + 600_000, alarms.scheduledAlarms.single().triggerAtTime)
        assertTrue(main.window.decorView.text(R.id.timer_display) in listOf("40:00", "39:59"))
        main.click(R.id.add_10_min_button)
        assertEquals(end + 1_200_000, prefs().getLong("timer_end_time", 0))
        assertEquals(end + 1_200_000, alarms.scheduledAlarms.single().triggerAtTime)

        // Cancelling from the widget clears the alarm and keys, brings back the main presets and
        // removes the widget too.
        widget.findViewById<View>(R.id.floating_cancel_button).performClick()
        idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(timerKeysCleared())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_content).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.timer_container).visibility)
        assertNull(widget())
    }

    @Test
    fun widgetCountdownReachingZeroMakesTheMainScreenRunTheSavedAction() {
        // Key commands the app sends are read back from this file; deleting it first leaves only
        // this test's lines.
        val keysSent = File(System.getenv("INPUT_STUB_LOG")!!).apply { delete() }
        ShadowSettings.setCanDrawOverlays(true)
        prefs().edit().putInt("default_action", 1).commit()
        val main = launchApp()
        main.click(R.id.floating_widget_button)
        widget()!!.findViewById<View>(R.id.floating_btn_15).performClick()
        // Fifteen minutes plus one second of looper time, so the widget's countdown reaches zero.
        idle(15 * 60_000L + 1000)
        // single() demands that the saved action ran exactly once.
        assertEquals("keyevent 223", keysSent.readLines().single())
        assertEquals("Timer completed: Sleep Mode", ShadowToast.getTextOfLatestToast())
        assertTrue(main.findViewById<View>(R.id.timer_container).visibility == View.GONE)
    }
}
