/*
 * Keeps an overlay window that both shows and drives the sleep timer stored in the SleepTimerPrefs
 * preferences. The SHOW, HIDE and TOGGLE start commands add or remove the view. Its buttons write
 * timer_end_time, set the exact alarm and broadcast TIMER_STARTED, TIMER_UPDATED or
 * TIMER_CANCELLED. The registered receiver turns those same broadcasts, whichever side sent them,
 * into a restarted countdown or a removed widget. widgetView and countDownTimer are the shared
 * state: a non-null widgetView means the view is attached, and each new countdown cancels the one
 * before it.
 */
package com.pririvia.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/**
 * Floating timer widget drawn over other apps. It counts down to the saved timer_end_time, can
 * start, extend and cancel the timer with the same preferences and alarm as MainActivity, and
 * tells MainActivity through the TIMER_* broadcasts.
 */
class FloatingTimerService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var prefs: SharedPreferences
    private lateinit var alarmManager: AlarmManager
    /**
     * Non-null exactly while the view is added to the window manager; showWidget and hideWidget
     * keep the two in step, and TOGGLE reads it to choose.
     */
    private var widgetView: View? = null
    /**
     * The countdown that refreshes both displays; it is replaced, never stacked, because
     * startCountdown and hideWidget cancel it first.
     */
    private var countDownTimer: CountDownTimer? = null

    // Follows the timer events that MainActivity and this widget send.
    private val timerEventReceiver = object : BroadcastReceiver() {
        // Gets this service's own broadcasts as well as MainActivity's, so a widget button press
        // reaches startCountdown through here rather than by a direct call.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "TIMER_STARTED", "TIMER_UPDATED" -> {
                    // An intent without end_time gives 0 and is ignored, leaving the current
                    // countdown as it was.
                    val endTime = intent.getLongExtra("end_time", 0L)
                    if (endTime > 0) startCountdown(endTime)
                }
                "TIMER_CANCELLED" -> hideWidget()
            }
        }
    }

    /**
     * Binding returns null, so commands arrive only through onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Same file name the tests read through prefs(), so the widget and the main screen share
        // one set of timer keys.
        prefs = getSharedPreferences("SleepTimerPrefs", Context.MODE_PRIVATE)
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val filter = IntentFilter().apply {
            addAction("TIMER_STARTED")
            addAction("TIMER_UPDATED")
            addAction("TIMER_CANCELLED")
        }
        // The export flag exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timerEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Older releases take no flag argument.
            registerReceiver(timerEventReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or unknown action changes nothing; TOGGLE decides by widgetView, so it flips
        // whatever is shown.
        when (intent?.action) {
            "SHOW" -> showWidget()
            "HIDE" -> hideWidget()
            "TOGGLE" -> if (widgetView == null) showWidget() else hideWidget()
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Remove the overlay and stop ticks before the receiver goes, so no window outlives the
        // service.
        hideWidget()
        unregisterReceiver(timerEventReceiver)
        super.onDestroy()
    }

    private fun showWidget() {
        // Without the overlay permission nothing is drawn.
        if (widgetView != null || !Settings.canDrawOverlays(this)) return
        // Null parent because the window manager becomes the view's parent; its layout comes from
        // params below.
        val view = LayoutInflater.from(this).inflate(R.layout.floating_timer_widget, null)
        // Wraps its content, pinned top-right above other apps; FLAG_NOT_FOCUSABLE leaves key
        // focus with the app underneath while taps on the widget still reach its buttons.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END }

        val expanded = view.findViewById<View>(R.id.floating_expanded_layout)
        // Only flips the panel between VISIBLE and GONE; no timer state changes.
        view.findViewById<View>(R.id.floating_expand_button).setOnClickListener {
            expanded.visibility = if (expanded.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // A preset replaces any running timer with a new end time counted from now, e.g. 30 gives
        // 1 800 000 ms.
        view.findViewById<View>(R.id.floating_btn_15).setOnClickListener { startTimer(15) }
        view.findViewById<View>(R.id.floating_btn_30).setOnClickListener { startTimer(30) }
        view.findViewById<View>(R.id.floating_btn_60).setOnClickListener { startTimer(60) }
        view.findViewById<View>(R.id.floating_add_10_min).setOnClickListener { add10Minutes() }
        view.findViewById<View>(R.id.floating_cancel_button).setOnClickListener { cancelTimer() }

        // Attach, then record the view, then draw the saved time, so showTime has a view to write
        // into.
        windowManager.addView(view, params)
        widgetView = view
        // With no saved timer this passes 0, which startCountdown treats as already over and shows
        // 00:00.
        startCountdown(prefs.getLong("timer_end_time", 0L))
    }

    private fun hideWidget() {
        // Works when nothing is shown: the null checks skip removal, so HIDE, TIMER_CANCELLED and
        // onDestroy may all reach it.
        countDownTimer?.cancel()
        widgetView?.let { windowManager.removeView(it) }
        widgetView = null
    }

    private fun startCountdown(endTime: Long) {
        // Cancels the earlier countdown so a restart from the receiver or showWidget replaces it.
        countDownTimer?.cancel()
        // Measured against the wall clock, so a widget opened mid-timer shows the true remainder.
        val remaining = endTime - System.currentTimeMillis()
        // Past or unset end times show 00:00 and start no timer, so no TIMER_FINISHED is sent from
        // this path.
        if (remaining <= 0) {
            showTime(0L)
            return
        }
        countDownTimer = object : CountDownTimer(remaining, 1000) {
            override fun onTick(millisUntilFinished: Long) = showTime(millisUntilFinished)
            override fun onFinish() {
                showTime(0L)
                // Sent once when the count reaches zero; the alarm for the same end time is
                // scheduled separately by setAlarm.
                sendBroadcast(Intent("TIMER_FINISHED"))
            }
        }.start()
    }

    private fun showTime(millis: Long) {
        // Minutes are not capped at 59: 5 400 000 ms gives 90:00, and 61 500 ms gives 01:01
        // because the sub-second rest is dropped.
        val text = String.format("%02d:%02d", millis / 60000, (millis % 60000) / 1000)
        // The compact and expanded displays get the same text; each lookup yields null once the
        // widget is gone.
        widgetView?.findViewById<TextView>(R.id.floating_timer_display)?.text = text
        widgetView?.findViewById<TextView>(R.id.floating_timer_display_expanded)?.text = text
    }

    private fun startTimer(minutes: Int) {
        // 60L makes the product a Long; 15 gives 900 000 ms.
        val durationMillis = minutes * 60L * 1000L
        val endTime = System.currentTimeMillis() + durationMillis
        // Keys are written before the alarm and broadcast; selected_action is copied from
        // default_action (falling back to 2) because the widget offers no action choice.
        prefs.edit()
            .putLong("timer_end_time", endTime)
            .putInt("selected_action", prefs.getInt("default_action", 2))
            .putLong("timer_duration", durationMillis)
            .apply()
        // Same PendingIntent as any earlier alarm, so a preset during a running timer moves the
        // alarm instead of adding one.
        setAlarm(endTime)
        // The receiver above also gets this and restarts the widget's own countdown from end_time.
        sendBroadcast(Intent("TIMER_STARTED").apply {
            putExtra("remaining_time", durationMillis)
            putExtra("end_time", endTime)
        })
    }

    private fun add10Minutes() {
        val savedEnd = prefs.getLong("timer_end_time", 0L)
        // Only a running timer is extended.
        if (savedEnd <= System.currentTimeMillis()) return
        // E.g. a saved end 300 000 ms away becomes 900 000 ms away.
        val endTime = savedEnd + 10 * 60 * 1000L
        // timer_duration becomes the time now left, not the first length plus ten: with 5 minutes
        // left it is stored as 15 minutes.
        val remaining = endTime - System.currentTimeMillis()
        prefs.edit()
            .putLong("timer_end_time", endTime)
            .putLong("timer_duration", remaining)
            .apply()
        // Same request code and intent, so the pending alarm is replaced at the new time.
        setAlarm(endTime)
        sendBroadcast(Intent("TIMER_UPDATED").apply {
            putExtra("remaining_time", remaining)
            putExtra("end_time", endTime)
        })
    }

    private fun cancelTimer() {
        // Cancelling needs a matching PendingIntent, which alarmIntent rebuilds from the same
        // action and request code.
        alarmManager.cancel(alarmIntent())
        // With all three keys gone, a later add10Minutes reads 0 and does nothing.
        prefs.edit()
            .remove("timer_end_time")
            .remove("selected_action")
            .remove("timer_duration")
            .apply()
        // The receiver turns this into hideWidget, so cancelling from the widget also closes it.
        sendBroadcast(Intent("TIMER_CANCELLED"))
    }

    // The same broadcast and request code as MainActivity's alarm, so both work on one alarm slot.
    private fun alarmIntent(): PendingIntent = PendingIntent.getBroadcast(
        this, 0, Intent("com.pririvia.app.TIMER_COMPLETED"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun setAlarm(endTime: Long) {
        // RTC_WAKEUP at the wall-clock end time, allowed to fire while the device is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTime, alarmIntent())
    }
}
