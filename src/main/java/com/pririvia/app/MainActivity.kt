/*
 * Runs a countdown sleep timer and, when it ends, carries out one of three actions chosen by
 * index: 0 shuts down, 1 sleeps, 2 starts a screensaver. A start writes the end time, action index
 * and duration to the SleepTimerPrefs store. It also schedules one exact wake-up alarm broadcast
 * at that end time and runs a one-second CountDownTimer that only redraws the display. On create
 * and on resume the activity reads the store back to restore, finish or clear a timer. Timer
 * events travel as the broadcasts TIMER_STARTED, TIMER_UPDATED, TIMER_CANCELLED and
 * TIMER_FINISHED, which this activity both sends and receives. While the timer view shows, a
 * minute tick swaps the root background by hour of day, and a settings dialog stores the default
 * location and action.
 */
package com.pririvia.app

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar

/**
 * Keeps all timer state in its own fields and mirrors a running timer into SharedPreferences under
 * timer_end_time, selected_action and timer_duration, so a new instance can pick the timer up
 * again.
 */
class MainActivity : Activity() {
    
    private lateinit var timerDisplay: TextView
    private lateinit var cancelButton: Button
    private lateinit var add10MinButton: Button
    private lateinit var actionSpinner: Spinner
    private lateinit var manualScreensaverButton: Button
    private lateinit var settingsButton: Button
    private lateinit var floatingWidgetButton: Button
    private lateinit var timerContainer: View
    private lateinit var dynamicBackground: View
    private lateinit var prefs: SharedPreferences
    private lateinit var alarmManager: AlarmManager
    /**
     * Built by setAlarm with request code 0 and a fixed action, so every call yields the same
     * alarm slot. It stays null in a fresh instance until setAlarm runs, and until then
     * cancelAlarm cancels nothing.
     */
    private var timerPendingIntent: PendingIntent? = null
    
    /**
     * Drives only the mm:ss text. Every path cancels the old one before assigning a new one, so
     * two countdowns do not write the display at once.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Spinner index of the action to run: 0 shutdown, 1 sleep mode, 2 screensaver.
     * executeSelectedAction looks it up in a three-entry array, so values outside 0..2 throw
     * there.
     */
    private var selectedAction = 2 // Default to Screensaver
    /**
     * Wall-clock end in epoch milliseconds from System.currentTimeMillis; 0 means no timer.
     */
    private var timerEndTime = 0L
    /**
     * Gates add10Minutes. It is set true when a countdown starts and false on finish, on cancel or
     * after the action runs.
     */
    private var isTimerRunning = false
    /**
     * Length in milliseconds of the current run. After add10Minutes it holds the time left at that
     * moment rather than the original length.
     */
    private var currentTimerDuration = 0L
    /**
     * Built once on the first onResume and reused; it is registered on each resume and
     * unregistered on each pause.
     */
    private var timeTickReceiver: BroadcastReceiver? = null
    
    // Debug mode for testing
    private val debugMode = false // Set to false for production
    
    // Broadcast receiver for timer events from floating widget
    private val timerEventReceiver = object : BroadcastReceiver() {
        // A receiver registered without a handler runs on the main thread, so it may touch views
        // directly. Missing extras read as 0, and a start or update with no positive end_time is
        // ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            // The floating widget sends these actions. A start or update restarts the activity's
            // countdown on the new end time, which also sets the same alarm slot again.
            when (intent?.action) {
                "TIMER_STARTED" -> {
                    val remainingTime = intent.getLongExtra("remaining_time", 0L)
                    val endTime = intent.getLongExtra("end_time", 0L)
                    if (endTime > 0) {
                        timerEndTime = endTime
                        // The remaining_time extra sets the countdown length while timerEndTime
                        // sets the alarm; the two are taken as given and not checked against each
                        // other.
                        startTimerWithRemainingTime(remainingTime)
                        // Reads the action index from the shared store rather than the intent,
                        // since the broadcast carries no action.
                        selectedAction = prefs.getInt("selected_action", 2)
                        actionSpinner.setSelection(selectedAction)
                        
                        // Show timer UI
                        findViewById<View>(R.id.main_content).visibility = View.GONE
                        // Swaps the main content for the timer view, the same pairing that every
                        // start and finish path in this class uses.
                        timerContainer.visibility = View.VISIBLE
                        Log.d("SleepTimer", "Timer started from floating widget, end time: $timerEndTime")
                    }
                }
                "TIMER_CANCELLED" -> {
                    Log.d("SleepTimer", "Timer cancelled from floating widget")
                    
                    // Hide timer UI
                    findViewById<View>(R.id.main_content).visibility = View.VISIBLE
                    timerContainer.visibility = View.GONE
                }
                "TIMER_FINISHED" -> {
                    Log.d("SleepTimer", "Timer finished from floating widget")
                    // Falls back to screensaver (2) if the store holds no action index.
                    selectedAction = prefs.getInt("selected_action", 2)
                    executeSelectedAction()
                }
                "TIMER_UPDATED" -> {
                    val remainingTime = intent.getLongExtra("remaining_time", 0L)
                    val endTime = intent.getLongExtra("end_time", 0L)
                    if (endTime > 0) {
                        timerEndTime = endTime
                        startTimerWithRemainingTime(remainingTime)
                        Log.d("SleepTimer", "Timer updated from floating widget, end time: $timerEndTime")
                    }
                }
            }
        }
    }
    
    /**
     * Views must be bound before the spinner and buttons are set up, and prefs must exist before
     * loadSettings and checkForRunningTimer read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize views
        timerDisplay = findViewById(R.id.timer_display)
        cancelButton = findViewById(R.id.cancel_button)
        add10MinButton = findViewById(R.id.add_10_min_button)
        actionSpinner = findViewById(R.id.action_spinner)
        manualScreensaverButton = findViewById(R.id.manual_screensaver_button)
        settingsButton = findViewById(R.id.settings_button)
        floatingWidgetButton = findViewById(R.id.floating_widget_button)
        timerContainer = findViewById(R.id.timer_container)
        dynamicBackground = findViewById(R.id.dynamic_background)
        
        // Initialize shared preferences and alarm manager
        prefs = getSharedPreferences("SleepTimerPrefs", Context.MODE_PRIVATE)
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        
        // Setup UI
        setupActionSpinner()
        setupButtons()
        // Runs after setupActionSpinner, so the saved default_action replaces the spinner's
        // built-in selection of 2.
        loadSettings()
        fetchAndShowWeather()
        
        // Register timer event receiver
        val filter = IntentFilter().apply {
            addAction("TIMER_STARTED")
            addAction("TIMER_CANCELLED")
            addAction("TIMER_FINISHED")
            addAction("TIMER_UPDATED")
        }
        // The flag argument exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
        // from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timerEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(timerEventReceiver, filter)
        }
        
        // Check if there's a running timer
        checkForRunningTimer()
    }
    
    /**
     * checkForRunningTimer runs here and in onCreate, so a fresh launch runs it twice; each run
     * cancels the prior countdown before building a new one.
     */
    override fun onResume() {
        super.onResume()
        Log.d("SleepTimer", "MainActivity resumed")
        
        // Check timer state when activity resumes
        checkForRunningTimer()
        
        // Register minute tick receiver to refresh dynamic background while visible
        if (timeTickReceiver == null) {
            // ACTION_TIME_TICK is sent once a minute and only to receivers registered in code,
            // which is why it is registered at runtime here.
            timeTickReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (Intent.ACTION_TIME_TICK == intent?.action) {
                        // Repaints only while a timer is shown; otherwise the background stays as
                        // cancelTimer or a test left it.
                        if (timerContainer.visibility == View.VISIBLE) {
                            updateDynamicBackground()
                        }
                    }
                }
            }
        }
        // Paired with the unregister in onPause, so ticks arrive only while the activity is in the
        // foreground.
        registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }
    
    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the empty catch drops that.
        try {
            timeTickReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) { }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        try {
            // Paired with the registration in onCreate, so this receiver lives for the whole life
            // of the instance, not only while visible.
            unregisterReceiver(timerEventReceiver)
        } catch (e: Exception) {
            // Receiver was not registered
        }
    }
    
    /**
     * Decides from the stored end time alone. Example: a stored end of 10:00:00.000 with now at
     * 09:55:00.000 leaves 300,000 ms, so the alarm is set again, a countdown starts and the timer
     * view shows. A stored end already past runs the action once, and executeSelectedAction
     * removes the keys so the next resume finds none. No stored end (0) just resets the fields.
     */
    private fun checkForRunningTimer() {
        Log.d("SleepTimer", "Checking for running timer...")
        
        // Missing keys read as 0, 2 and 0, so an empty store lands in the last branch.
        val endTime = prefs.getLong("timer_end_time", 0L)
        val action = prefs.getInt("selected_action", 2)
        val duration = prefs.getLong("timer_duration", 0L)
        
        Log.d("SleepTimer", "Saved end time: $endTime, current time: ${System.currentTimeMillis()}")
        
        if (endTime > System.currentTimeMillis()) {
            // Timer is still running, restore the state
            timerEndTime = endTime
            selectedAction = action
            currentTimerDuration = duration
            
            // Reads the clock a second time, so the value can be a few milliseconds less than the
            // gap tested above.
            val remainingTime = endTime - System.currentTimeMillis()
            Log.d("SleepTimer", "Restoring timer with $remainingTime ms remaining")
            
            // Ensure AlarmManager has a scheduled alarm for the end time
            setAlarm(timerEndTime)
            
            // Start UI timer to reflect remaining time
            countDownTimer?.cancel()
            countDownTimer = object : CountDownTimer(remainingTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val minutes = millisUntilFinished / 60000
                    val seconds = (millisUntilFinished % 60000) / 1000
                    timerDisplay.text = String.format("%02d:%02d", minutes, seconds)
                }
                // Only resets fields and views. The stored keys stay, so a later
                // checkForRunningTimer sees an end in the past and runs the action then.
                override fun onFinish() {
                    Log.d("SleepTimer", "UI timer finished after restore")
                    timerEndTime = 0L
                    isTimerRunning = false
                    findViewById<View>(R.id.main_content).visibility = View.VISIBLE
                    timerContainer.visibility = View.GONE
                }
            }.start()
            isTimerRunning = true
            findViewById<View>(R.id.main_content).visibility = View.GONE
            timerContainer.visibility = View.VISIBLE
            // Shows the action of the restored timer, overriding the default_action that
            // loadSettings selected.
            actionSpinner.setSelection(selectedAction)
        } else if (endTime > 0 && System.currentTimeMillis() >= endTime) {
            // Timer finished while app was in background, execute action
            Log.d("SleepTimer", "Timer finished while app was in background, executing action")
            selectedAction = action
            // The action comes from the store here; the spinner is not consulted.
            executeSelectedAction()
        } else {
            // No timer, ensure initial state
            Log.d("SleepTimer", "No running timer found")
            timerEndTime = 0L
            isTimerRunning = false
        }
    }
    
    /**
     * Shared by startTimer and the receiver's start and update branches. It expects timerEndTime
     * to be set first, because the alarm uses that field while the countdown uses the argument.
     */
    private fun startTimerWithRemainingTime(remainingTime: Long) {
        Log.d("SleepTimer", "Starting timer with remaining time: $remainingTime ms")
        
        // Cancel any existing timers
        cancelAlarm()
        countDownTimer?.cancel()
        
        // Set alarm for the remaining time
        setAlarm(timerEndTime)
        
        // Start countdown timer for UI only
        countDownTimer = object : CountDownTimer(remainingTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Minutes are not wrapped at 60: 5,430,000 ms gives 90 minutes and 30 seconds,
                // shown as 90:30. The first tick comes at once, so a 90-minute start shows 90:00.
                val minutes = millisUntilFinished / 60000
                val seconds = (millisUntilFinished % 60000) / 1000
                timerDisplay.text = String.format("%02d:%02d", minutes, seconds)
            }
            
            override fun onFinish() {
                Log.d("SleepTimer", "UI timer finished in MainActivity")
                // Don't execute action here, let the background service handle it
                // Just update UI state
                timerEndTime = 0L
                isTimerRunning = false
                findViewById<View>(R.id.main_content).visibility = View.VISIBLE
                timerContainer.visibility = View.GONE
            }
        }.start()
        
        isTimerRunning = true
        findViewById<View>(R.id.main_content).visibility = View.GONE
        timerContainer.visibility = View.VISIBLE
    }
    
    /**
     * The same action, request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent each
     * time, and AlarmManager replaces an alarm set with an equal PendingIntent. Calling this again
     * therefore moves the single alarm instead of adding one. RTC_WAKEUP counts in wall-clock time
     * and wakes the device, and setExactAndAllowWhileIdle fires in Doze too. Any exception, such
     * as a refused exact alarm, is logged, and the on-screen countdown carries on without an
     * alarm.
     */
    private fun setAlarm(endTime: Long) {
        try {
            val intent = Intent("com.pririvia.app.TIMER_COMPLETED")
            timerPendingIntent = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Use setExactAndAllowWhileIdle for better reliability
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                endTime,
                timerPendingIntent!!
            )
            
            Log.d("SleepTimer", "Alarm set for: $endTime (${endTime - System.currentTimeMillis()} ms from now)")
        } catch (e: Exception) {
            Log.e("SleepTimer", "Failed to set alarm", e)
        }
    }
    
    /**
     * Works only through the held PendingIntent; failures are logged, not thrown.
     */
    private fun cancelAlarm() {
        try {
            timerPendingIntent?.let {
                alarmManager.cancel(it)
                Log.d("SleepTimer", "Alarm cancelled")
            }
        } catch (e: Exception) {
            Log.e("SleepTimer", "Failed to cancel alarm", e)
        }
    }
    
    /**
     * Index order here is the action code: Shutdown TV 0, Sleep Mode 1, Screensaver 2. The
     * settings dialog and executeSelectedAction repeat this array in the same order, and those
     * copies must stay in step with it.
     */
    private fun setupActionSpinner() {
        val actions = arrayOf("Shutdown TV", "Sleep Mode", "Screensaver")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, actions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        actionSpinner.adapter = adapter
        actionSpinner.setSelection(2) // Set default to Screensaver
    }
    
    private fun loadSettings() {
        // Load default action from preferences
        val defaultAction = prefs.getInt("default_action", 2)
        actionSpinner.setSelection(defaultAction)
    }
    
    /**
     * Builds a fresh dialog on each call. The local actionSpinner shadows the field, so
     * this.actionSpinner means the main screen's spinner; mixing the two up would save or show the
     * wrong choice.
     */
    private fun showSettingsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.settings_dialog, null)
        val locationInput = dialogView.findViewById<EditText>(R.id.settings_location_input)
        val actionSpinner = dialogView.findViewById<Spinner>(R.id.settings_action_spinner)
        val weatherText = dialogView.findViewById<TextView>(R.id.settings_weather_text)
        val locationText = dialogView.findViewById<TextView>(R.id.settings_location_text)

        // Load current settings
        locationInput.setText(prefs.getString("default_location", "Corfu, Greece"))

        // Setup spinner
        val actions = arrayOf("Shutdown TV", "Sleep Mode", "Screensaver")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, actions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        actionSpinner.adapter = adapter
        // Starts the dialog spinner at the main spinner's current choice, not at the stored
        // default_action.
        actionSpinner.setSelection(this.actionSpinner.selectedItemPosition)

        // Fetch and show current weather in the dialog using current or typed location
        val enteredLocation = locationInput.text.toString().ifBlank { null }
        // Fetched once, when the dialog opens, with the location just loaded into the field; a
        // blank field passes null. Typing a new location later does not refetch here.
        WeatherService.fetchCurrent(this, enteredLocation) { weather ->
            runOnUiThread {
                // runOnUiThread is used because the callback may arrive off the main thread. A
                // null result or null fields show as --, and %.0f rounds, so 21.6 shows as 22°C.
                weatherText.text = if (weather != null) {
                    val tempText = weather.temperatureC?.let { String.format("%.0f°C", it) } ?: "--°C"
                    val descText = weather.description ?: "--"
                    "$tempText • $descText"
                } else {
                    "--°C • --"
                }
                locationText.text = weather?.location ?: "Current Location"
            }
        }

        // Created before the button listeners so their lambdas can dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Save button click
        dialogView.findViewById<Button>(R.id.save_settings_button).setOnClickListener {
            val location = locationInput.text.toString()
            // Read from the dialog's spinner and stored only as defaults; a running timer keeps
            // the selected_action it stored at start.
            val selectedAction = actionSpinner.selectedItemPosition

            // Save settings
            prefs.edit()
                .putString("default_location", location)
                .putInt("default_action", selectedAction)
                .apply()

            // Update main spinner
            this.actionSpinner.setSelection(selectedAction)

            // Refresh weather
            fetchAndShowWeather()

            dialog.dismiss()
            Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show()
        }
        
        // Test button click inside settings dialog
        dialogView.findViewById<Button>(R.id.settings_test_midnight).setOnClickListener {
            // Each test button passes the first hour of one band in updateDynamicBackground, so
            // each of the eight bands can be shown once.
            testBackgroundFromSettings(0, dialogView)
        }
        dialogView.findViewById<Button>(R.id.settings_test_predawn).setOnClickListener {
            testBackgroundFromSettings(4, dialogView)
        }
        dialogView.findViewById<Button>(R.id.settings_test_sunrise).setOnClickListener {
            testBackgroundFromSettings(6, dialogView)
        }
        dialogView.findViewById<Button>(R.id.settings_test_morning).setOnClickListener {
            testBackgroundFromSettings(8, dialogView)
        }
        dialogView.findViewById<Button>(R.id.settings_test_afternoon).setOnClickListener {
            testBackgroundFromSettings(12, dialogView)
        }
        dialogView.findViewById<Button>(R.id.settings_test_sunset).setOnClickListener {
            testBackgroundFromSettings(17, dialogView)
        }
        dialogView.findViewById<Button>(R.id.settings_test_dusk).setOnClickListener {
            testBackgroundFromSettings(19, dialogView)
        }
        dialogView.findViewById<Button>(R.id.settings_test_night).setOnClickListener {
            testBackgroundFromSettings(21, dialogView)
        }
        
        // Cancel button click
        dialogView.findViewById<Button>(R.id.cancel_settings_button).setOnClickListener {
            dialog.dismiss()
        }
        
        // Support button click - open external link
        dialogView.findViewById<Button>(R.id.support_button).setOnClickListener {
            // startActivity throws ActivityNotFoundException when nothing handles ACTION_VIEW; the
            // catch turns that into a toast.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/tip"))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Could not open support page", Toast.LENGTH_SHORT).show()
                Log.e("SleepTimer", "Error opening support page", e)
            }
        }

        dialog.show()
    }
    
    /**
     * Each preset maps a button id to minutes for startTimer. Every listener catches its own
     * exceptions, so a failed click shows a toast instead of ending the activity.
     */
    private fun setupButtons() {
        // Timer preset buttons
        val timerButtons = mapOf(
            R.id.btn_15 to 15,
            R.id.btn_30 to 30,
            R.id.btn_45 to 45,
            R.id.btn_60 to 60,
            R.id.btn_90 to 90
        )
        
        timerButtons.forEach { (buttonId, duration) ->
            findViewById<Button>(buttonId).setOnClickListener {
                try {
                    Log.d("SleepTimer", "Button clicked for $duration minutes")
                    startTimer(duration)
                } catch (e: Exception) {
                    Log.e("SleepTimer", "Error starting timer", e)
                    Toast.makeText(this, "Error starting timer", Toast.LENGTH_SHORT).show()
                }
            }
        }
        cancelButton.setOnClickListener { 
            try {
                cancelTimer()
            } catch (e: Exception) {
                Log.e("SleepTimer", "Error cancelling timer", e)
                Toast.makeText(this, "Error cancelling timer", Toast.LENGTH_SHORT).show()
            }
        }
        
        add10MinButton.setOnClickListener {
            try {
                add10Minutes()
            } catch (e: Exception) {
                Log.e("SleepTimer", "Error adding 10 minutes", e)
                Toast.makeText(this, "Error adding 10 minutes", Toast.LENGTH_SHORT).show()
            }
        }
        
        manualScreensaverButton.setOnClickListener {
            try {
                showScreensaverOverlay()
            } catch (e: Exception) {
                Log.e("SleepTimer", "Error starting manual screensaver", e)
                Toast.makeText(this, "Error starting screensaver", Toast.LENGTH_SHORT).show()
            }
        }
        
        settingsButton.setOnClickListener {
            showSettingsDialog()
        }
        
        floatingWidgetButton.setOnClickListener {
            toggleFloatingWidget()
        }
        
        if (debugMode) {
            Log.d("SleepTimer", "Debug mode enabled - DreamService can be tested")
        }
        
        if (debugMode) {
            val debugButton = Button(this).apply {
                text = "Test (10s)"
                setOnClickListener { 
                    try {
                        startTimer(10) // 10 second test
                    } catch (e: Exception) {
                        Log.e("SleepTimer", "Error starting debug timer", e)
                        Toast.makeText(this@MainActivity, "Error starting debug timer", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Debug button would be added to UI here if needed
        }
    }
    
    /**
     * Reads the action, computes the end, persists it, then starts the countdown and alarm, so the
     * stored state exists before anything reads it back.
     */
    private fun startTimer(minutes: Int) {
        try {
            // Takes the action from the main spinner at start time; later spinner changes do not
            // affect this run.
            selectedAction = actionSpinner.selectedItemPosition
            
            // Example: 30 becomes 1,800,000 ms; with debugMode set, 10 becomes 10,000 ms.
            val durationMillis = if (debugMode) {
                minutes.toLong() * 1000L // Use seconds for debug mode
            } else {
                minutes.toLong() * 60L * 1000L // Use minutes for normal mode
            }
            
            currentTimerDuration = durationMillis
            timerEndTime = System.currentTimeMillis() + durationMillis
            
            // Save timer state to preferences
            prefs.edit()
                .putLong("timer_end_time", timerEndTime)
                .putInt("selected_action", selectedAction)
                .putLong("timer_duration", durationMillis)
                .apply()
            
            Log.d("SleepTimer", "Starting timer for ${if (debugMode) minutes else minutes * 60} seconds, end time: $timerEndTime")
            
            // Set just after timerEndTime, so end minus now equals this duration to within a few
            // milliseconds.
            startTimerWithRemainingTime(durationMillis)
            
            // Update dynamic background based on current time
            updateDynamicBackground()
            // Refresh weather using current location
            fetchAndShowWeather()
            
            // Notify floating widget if it's running
            val intent = Intent("TIMER_STARTED").apply {
                putExtra("remaining_time", durationMillis)
                putExtra("end_time", timerEndTime)
            }
            // This activity's own receiver listens for TIMER_STARTED, so it also gets this
            // broadcast and rebuilds the countdown and alarm from these extras.
            sendBroadcast(intent)
            
            // Show floating widget automatically
            if (Settings.canDrawOverlays(this)) {
                // An exception from startService lands in the outer catch, after the timer has
                // already started.
                showFloatingWidget()
            }
        } catch (e: Exception) {
            Log.e("SleepTimer", "Error in startTimer", e)
            Toast.makeText(this, "Error starting timer", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Does nothing unless isTimerRunning. Example: with the end 2 minutes away, adding 600,000 ms
     * leaves 720,000 ms. That value becomes the new countdown, the stored timer_duration and the
     * update broadcast's remaining_time. setAlarm is called without cancelAlarm because it
     * replaces the alarm in the same slot.
     */
    private fun add10Minutes() {
        if (isTimerRunning) {
            try {
                val additionalTime = if (debugMode) 10 * 1000L else 10 * 60 * 1000L
                timerEndTime += additionalTime
                val remaining = timerEndTime - System.currentTimeMillis()
                currentTimerDuration = remaining
                
                // Update preferences
                prefs.edit()
                    .putLong("timer_end_time", timerEndTime)
                    .putLong("timer_duration", remaining)
                    .apply()
                
                // Update alarm
                setAlarm(timerEndTime)
                
                // Restart countdown timer
                countDownTimer?.cancel()
                // Same mm:ss countdown as elsewhere, restarted from the new remaining time.
                countDownTimer = object : CountDownTimer(remaining, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val minutes = millisUntilFinished / 60000
                        val seconds = (millisUntilFinished % 60000) / 1000
                        timerDisplay.text = String.format("%02d:%02d", minutes, seconds)
                    }
                    override fun onFinish() {
                        Log.d("SleepTimer", "UI timer finished after adding time")
                        timerEndTime = 0L
                        isTimerRunning = false
                        findViewById<View>(R.id.main_content).visibility = View.VISIBLE
                        timerContainer.visibility = View.GONE
                    }
                }.start()
                
                // Notify floating widget about timer update
                val intent = Intent("TIMER_UPDATED").apply {
                    putExtra("remaining_time", remaining)
                    putExtra("end_time", timerEndTime)
                }
                // Also reaches this activity's receiver, whose update branch restarts the
                // countdown once more from the same extras.
                sendBroadcast(intent)
                
                Log.d("SleepTimer", "Added 10 minutes to timer, new end time: $timerEndTime")
                Toast.makeText(this, "+10 minutes added", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("SleepTimer", "Error adding 10 minutes", e)
                Toast.makeText(this, "Error adding 10 minutes", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Bands by local hour: 0–3 midnight, 4–5 predawn, 6–7 sunrise, 8–11 morning, 12–16 afternoon,
     * 17–18 sunset, 19–20 dusk, and 21–23 fall to night in the else branch. testBackground and
     * testBackgroundFromSettings repeat these bands, so a change here must be copied there.
     */
    private fun updateDynamicBackground() {
        try {
            val calendar = Calendar.getInstance()
            // HOUR_OF_DAY runs 0–23 in the device's default time zone.
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            
            Log.d("SleepTimer", "Current hour: $hour")
            
            val resourceId = when {
                hour in 0..3 -> R.drawable.dynamic_bg_midnight
                hour in 4..5 -> R.drawable.dynamic_bg_predawn
                hour in 6..7 -> R.drawable.dynamic_bg_sunrise
                hour in 8..11 -> R.drawable.dynamic_bg_morning
                hour in 12..16 -> R.drawable.dynamic_bg_afternoon
                hour in 17..18 -> R.drawable.dynamic_bg_sunset
                hour in 19..20 -> R.drawable.dynamic_bg_dusk
                else -> R.drawable.dynamic_bg_night
            }
            
            Log.d("SleepTimer", "Selected background: $resourceId")
            
            // Apply background to the root container instead
            findViewById<View>(R.id.root_container).setBackgroundResource(resourceId)
        } catch (e: Exception) {
            Log.e("SleepTimer", "Error updating dynamic background", e)
        }
    }
    
    /**
     * Called on create, on each start and after saving settings. It reads default_location, using
     * the built-in default when none is saved, and writes nothing.
     */
    private fun fetchAndShowWeather() {
        try {
            val location = prefs.getString("default_location", "Corfu, Greece")
            Log.d("SleepTimer", "Fetching weather for location: $location")

            // Only logs the configured location
        } catch (e: Exception) {
            Log.e("SleepTimer", "Weather update failed", e)
        }
    }
    
    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse. Otherwise the
     * result is a two-stop gradient running top to bottom.
     */
    private fun createGradient(startColor: String, endColor: String): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                Color.parseColor(startColor),
                Color.parseColor(endColor)
            )
        )
    }
    
    /**
     * Stops the countdown, cancels the alarm, resets the fields and removes the stored keys, then
     * restores the views and background and tells listeners. With selected_action removed, a later
     * read falls back to 2. The alarm is cancelled only if this instance holds timerPendingIntent.
     */
    private fun cancelTimer() {
        Log.d("SleepTimer", "Cancelling timer")
        
        // Cancel countdown timer
        countDownTimer?.cancel()
        
        // Cancel alarm
        cancelAlarm()
        
        // Reset state
        isTimerRunning = false
        timerEndTime = 0L
        currentTimerDuration = 0L
        
        // Clear preferences
        prefs.edit()
            .remove("timer_end_time")
            .remove("selected_action")
            .remove("timer_duration")
            .apply()
        
        // Reset UI
        findViewById<View>(R.id.main_content).visibility = View.VISIBLE
        timerContainer.visibility = View.GONE
        
        // Reset background to default
        try {
            // The time-of-day drawable sits on the root container, so the root takes back the
            // plain background of the dynamic background view.
            val defaultDrawable = findViewById<View>(R.id.dynamic_background).background
            findViewById<View>(R.id.root_container).background = defaultDrawable
        } catch (e: Exception) {
            Log.e("SleepTimer", "Error resetting background", e)
        }
        
        // Notify floating widget to hide
        val intent = Intent("TIMER_CANCELLED")
        // This activity's receiver also gets TIMER_CANCELLED and repeats the view swap, which
        // leaves the same result.
        sendBroadcast(intent)
        
        Log.d("SleepTimer", "Timer cancelled successfully")
    }
    
    /**
     * selectedAction must be 0, 1 or 2, because the name lookup sits outside the try. An action
     * that throws is reported by toast, and the stored timer state is cleared in either case, so
     * the action does not run again on the next resume.
     */
    private fun executeSelectedAction() {
        Log.d("SleepTimer", "Executing selected action: $selectedAction")
        
        // Same label order as the spinner arrays, so the index names the action the user picked.
        val actions = arrayOf("Shutdown TV", "Sleep Mode", "Screensaver")
        val actionName = actions[selectedAction]
        
        try {
            when (selectedAction) {
                0 -> { // Shutdown
                    shutdownTV()
                }
                1 -> { // Sleep Mode
                    sleepMode()
                }
                2 -> { // Screensaver
                    activateScreensaver()
                }
            }
            Log.d("SleepTimer", "Successfully executed: $actionName")
            Toast.makeText(this, "Timer completed: $actionName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("SleepTimer", "Failed to execute action: $actionName", e)
            Toast.makeText(this, "Failed to execute: $actionName", Toast.LENGTH_LONG).show()
        }
        
        // Clear timer state
        prefs.edit()
            .remove("timer_end_time")
            .remove("selected_action")
            .remove("timer_duration")
            .apply()
        
        timerEndTime = 0L
        isTimerRunning = false
        currentTimerDuration = 0L
        
        // Hide timer UI
        timerContainer.visibility = View.GONE
        
        // Only the timer container was hidden; main_content keeps whatever visibility it had.
        Log.d("SleepTimer", "Timer execution completed, state cleared")
    }
    
    /**
     * First asks for shutdown through an activity intent. Only if startActivity throws does it try
     * the shell commands in order, stopping at the first with exit code 0, and if none succeeds it
     * falls back to sleepMode. A startActivity that returns normally ends the method.
     */
    private fun shutdownTV() {
        Log.d("SleepTimer", "Attempting to shutdown TV")
        
        try {
            // Try multiple shutdown approaches
            val shutdownIntent = Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN")
            shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false)
            startActivity(shutdownIntent)
            Log.d("SleepTimer", "Shutdown intent sent successfully")
        } catch (e: Exception) {
            Log.w("SleepTimer", "Shutdown intent failed, trying alternative methods", e)
            
            // Try alternative shutdown commands
            val shutdownCommands = arrayOf(
                "am start -a android.intent.action.ACTION_REQUEST_SHUTDOWN",
                "input keyevent 26", // Power button
                "am start -a android.intent.action.SCREEN_OFF",
                "am start -a android.intent.action.STANDBY"
            )
            
            var commandSuccess = false
            for (command in shutdownCommands) {
                try {
                    // Runtime.exec splits the string on whitespace and runs it without a shell.
                    // waitFor blocks the calling thread, here the main thread, until the command
                    // exits.
                    val process = Runtime.getRuntime().exec(command)
                    val exitCode = process.waitFor()
                    if (exitCode == 0) {
                        commandSuccess = true
                        Log.d("SleepTimer", "Shutdown command successful: $command")
                        break
                    }
                } catch (cmdException: Exception) {
                    Log.w("SleepTimer", "Command failed: $command", cmdException)
                }
            }
            
            if (!commandSuccess) {
                Log.w("SleepTimer", "All shutdown attempts failed, falling back to sleep mode")
                // Exceptions from sleepMode propagate to the catch in executeSelectedAction.
                sleepMode()
            }
        }
    }
    
    /**
     * Tries each command in order and stops at the first that exits with 0; a failure of a single
     * command is logged and skipped. If none succeeds, it launches the home screen and moves this
     * task back. Only an exception outside the loop, such as from that fallback, reaches the outer
     * catch, which shows a toast and rethrows.
     */
    private fun sleepMode() {
        Log.d("SleepTimer", "Attempting to enter sleep mode")
        
        try {
            // Try cautious sleep mode commands
            val sleepCommands = arrayOf(
                "input keyevent 223", // SLEEP keycode (safe)
                "am start -a android.intent.action.MAIN -c android.intent.category.HOME", // Return to home
                "input keyevent 26" // POWER keycode (aggressive - use sparingly)
            )
            
            var commandSuccess = false
            for (command in sleepCommands) {
                try {
                    Log.d("SleepTimer", "Trying sleep command: $command")
                    val process = Runtime.getRuntime().exec(command)
                    val exitCode = process.waitFor()
                    if (exitCode == 0) {
                        commandSuccess = true
                        Log.d("SleepTimer", "Sleep command successful: $command")
                        
                        // For HOME command, also try to minimize the app
                        if (command.contains("HOME")) {
                            // When the home launch exits with 0, this task is also sent to the
                            // background.
                            moveTaskToBack(true)
                        }
                        
                        // For POWER command, warn that waking may be hard
                        if (command.contains("26")) {
                            // contains("26") matches only the last of the three command strings.
                            Log.w("SleepTimer", "WARNING: Using aggressive POWER keycode - may require unplugging to wake")
                        }
                        break
                    } else {
                        Log.w("SleepTimer", "Command failed with exit code: $exitCode - $command")
                    }
                } catch (cmdException: Exception) {
                    Log.w("SleepTimer", "Command failed: $command", cmdException)
                }
            }
            
            // If all commands failed, at least return to home screen
            if (!commandSuccess) {
                val homeIntent = Intent(Intent.ACTION_MAIN)
                homeIntent.addCategory(Intent.CATEGORY_HOME)
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(homeIntent)
                moveTaskToBack(true)
                Log.d("SleepTimer", "Fallback: returned to home screen")
            }
            
        } catch (e: Exception) {
            Log.e("SleepTimer", "All sleep mode attempts failed", e)
            Toast.makeText(this, "Sleep mode not supported on this device", Toast.LENGTH_LONG).show()
            // Rethrown so executeSelectedAction reports the failure as well.
            throw e
        }
    }
    
    /**
     * Starts SleepTimerDreamService when isDreamServiceAvailable returns true and returns on
     * success. A false check or a thrown start leads to the overlay activity instead, and an
     * overlay failure is rethrown to the caller.
     */
    private fun activateScreensaver() {
        Log.d("SleepTimer", "Attempting to activate screensaver")
        
        // First try the DreamService if available
        if (isDreamServiceAvailable()) {
            try {
                val intent = Intent(this, SleepTimerDreamService::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                Log.d("SleepTimer", "DreamService screensaver activated successfully")
                return
            } catch (e: Exception) {
                Log.w("SleepTimer", "DreamService failed, falling back to custom overlay", e)
            }
        } else {
            Log.d("SleepTimer", "DreamService not available, using custom overlay")
        }
        
        // Fallback to custom screensaver overlay
        try {
            showScreensaverOverlay()
        } catch (e: Exception) {
            Log.e("SleepTimer", "All screensaver attempts failed", e)
            throw e // Re-throw to trigger the caller's error handling
        }
    }
    
    /**
     * Used both by the manual button and by the screensaver action. It passes the saved location,
     * or the built-in default, as the location extra.
     */
    private fun showScreensaverOverlay() {
        val intent = Intent(this, ScreensaverActivity::class.java)
        intent.putExtra("location", prefs.getString("default_location", "Corfu, Greece"))
        startActivity(intent)
        // This activity finishes after starting the screensaver, so its on-screen countdown is
        // stopped and its receivers go away with it. The alarm stays scheduled.
        countDownTimer?.cancel()
        finish()
    }
    
    /**
     * Builds an explicit intent for <package>.SleepTimerDreamService and returns true only if the
     * package manager resolves an activity for it with no flags. Any exception counts as false.
     */
    private fun isDreamServiceAvailable(): Boolean {
        return try {
            val intent = Intent("android.service.dreams.DreamService")
            intent.setClassName(packageName, "${packageName}.SleepTimerDreamService")
            packageManager.resolveActivity(intent, 0) != null
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Without overlay permission it opens the system permission page for this package, still sends
     * TOGGLE to FloatingTimerService, and then shows a toast asking the user to return. Exceptions
     * from startService are dropped.
     */
    private fun toggleFloatingWidget() {
        val permissionRequested = !Settings.canDrawOverlays(this)
        if (permissionRequested) {
            // Request overlay permission
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivity(intent)
        }
        // Toggle overlay visibility
        val intent = Intent(this, FloatingTimerService::class.java)
        intent.action = "TOGGLE"
        try {
            startService(intent)
        } catch (_: Exception) {
            // ignore
        }
        if (permissionRequested) {
            Toast.makeText(this, "Enable 'Display over other apps' and return", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Unlike toggleFloatingWidget, this lets exceptions from startService reach the caller.
     */
    private fun showFloatingWidget() {
        val intent = Intent(this, FloatingTimerService::class.java)
        intent.action = "SHOW"
        startService(intent)
    }
    
    /**
     * Sends HIDE to FloatingTimerService with the same unguarded startService as
     * showFloatingWidget.
     */
    private fun hideFloatingWidget() {
        val intent = Intent(this, FloatingTimerService::class.java)
        intent.action = "HIDE"
        startService(intent)
    }
    
    /**
     * Starts SleepTimerDreamService directly with no availability check; a failure shows its
     * message in a long toast.
     */
    private fun testDreamService() {
        try {
            Log.d("SleepTimer", "Testing DreamService directly")
            val intent = Intent(this, SleepTimerDreamService::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            Toast.makeText(this, "DreamService test started", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("SleepTimer", "DreamService test failed", e)
            Toast.makeText(this, "DreamService test failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * BACK cancels a timer only while the timer view shows and otherwise gets default handling.
     * DPAD_CENTER or ENTER runs the action matching the focused view's id and consumes the key. A
     * view not in the list, or no focus at all, gets default handling. These calls skip the try
     * blocks in the click listeners.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (timerContainer.visibility == View.VISIBLE) {
                    cancelTimer()
                    true
                } else {
                    super.onKeyDown(keyCode, event)
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Handle focused button selection
                val focusedView = currentFocus
                when (focusedView?.id) {
                    R.id.btn_15 -> { startTimer(15); true }
                    R.id.btn_30 -> { startTimer(30); true }
                    R.id.btn_45 -> { startTimer(45); true }
                    R.id.btn_60 -> { startTimer(60); true }
                    R.id.btn_90 -> { startTimer(90); true }
                    R.id.cancel_button -> { cancelTimer(); true }
                    R.id.add_10_min_button -> { add10Minutes(); true }
                    R.id.manual_screensaver_button -> { showScreensaverOverlay(); true }
                    R.id.settings_button -> { showSettingsDialog(); true }
                    else -> super.onKeyDown(keyCode, event)
                }
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
    
    /**
     * Same rule as BACK in onKeyDown: cancel while the timer view shows, otherwise the default
     * behaviour.
     */
    override fun onBackPressed() {
        if (timerContainer.visibility == View.VISIBLE) {
            cancelTimer()
        } else {
            super.onBackPressed()
        }
    }
    
    // Test function for debugging (can be called manually)
    fun testTimerCompletion() {
        // Runs the current selectedAction at once and clears the stored timer, as if the timer had
        // ended.
        Log.d("SleepTimer", "Testing timer completion")
        executeSelectedAction()
    }
    
    /**
     * Moves focus to the manual screensaver button and confirms with a toast.
     */
    fun testFocusNavigation() {
        Log.d("SleepTimer", "Testing focus navigation")
        // Move focus to the screensaver button
        val manualButton = findViewById<Button>(R.id.manual_screensaver_button)
        manualButton.requestFocus()
        Toast.makeText(this, "Focus moved to screensaver button", Toast.LENGTH_SHORT).show()
    }
    
    // Test function for dynamic backgrounds
    private fun testBackground(hour: Int) {
        // Applies the band for a given hour to root_container through post, so the change runs on
        // the main thread after pending work. The name map holds only band start hours: hour 5
        // still picks the predawn drawable, but the toast says Unknown.
        try {
            Log.d("SleepTimer", "Testing background for hour: $hour")
            
            val resourceId = when {
                hour in 0..3 -> R.drawable.dynamic_bg_midnight
                hour in 4..5 -> R.drawable.dynamic_bg_predawn
                hour in 6..7 -> R.drawable.dynamic_bg_sunrise
                hour in 8..11 -> R.drawable.dynamic_bg_morning
                hour in 12..16 -> R.drawable.dynamic_bg_afternoon
                hour in 17..18 -> R.drawable.dynamic_bg_sunset
                hour in 19..20 -> R.drawable.dynamic_bg_dusk
                else -> R.drawable.dynamic_bg_night
            }
            
            // Force a complete refresh of the background
            findViewById<View>(R.id.root_container).post {
                findViewById<View>(R.id.root_container).setBackgroundResource(resourceId)
                findViewById<View>(R.id.root_container).invalidate()
            }
            
            val timeNames = mapOf(
                0 to "Midnight", 4 to "Pre-Dawn", 6 to "Sunrise", 8 to "Morning",
                12 to "Afternoon", 17 to "Sunset", 19 to "Dusk", 21 to "Night"
            )
            val timeName = timeNames[hour] ?: "Unknown"
            
            Toast.makeText(this, "Testing $timeName background", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("SleepTimer", "Error testing background", e)
            Toast.makeText(this, "Error testing background", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Uses the same bands and also paints timerContainer while it is visible. cancelTimer resets
     * only root_container, so a drawable set here on timerContainer stays until replaced.
     */
    private fun testBackgroundFromSettings(hour: Int, dialogView: View) {
        try {
            Log.d("SleepTimer", "Testing background from settings for hour: $hour")
            
            val resourceId = when {
                hour in 0..3 -> R.drawable.dynamic_bg_midnight
                hour in 4..5 -> R.drawable.dynamic_bg_predawn
                hour in 6..7 -> R.drawable.dynamic_bg_sunrise
                hour in 8..11 -> R.drawable.dynamic_bg_morning
                hour in 12..16 -> R.drawable.dynamic_bg_afternoon
                hour in 17..18 -> R.drawable.dynamic_bg_sunset
                hour in 19..20 -> R.drawable.dynamic_bg_dusk
                else -> R.drawable.dynamic_bg_night
            }
            
            // Apply background to main app first
            val rootContainer = findViewById<View>(R.id.root_container)
            rootContainer.post {
                rootContainer.setBackgroundResource(resourceId)
                rootContainer.invalidate()
            }
            
            // Also apply to timer container if visible
            if (timerContainer.visibility == View.VISIBLE) {
                timerContainer.post {
                    timerContainer.setBackgroundResource(resourceId)
                    timerContainer.invalidate()
                }
            }
            
            val timeNames = mapOf(
                0 to "Midnight", 4 to "Pre-Dawn", 6 to "Sunrise", 8 to "Morning",
                12 to "Afternoon", 17 to "Sunset", 19 to "Dusk", 21 to "Night"
            )
            val timeName = timeNames[hour] ?: "Unknown"
            
            Toast.makeText(this, "Testing $timeName background", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("SleepTimer", "Error testing background from settings", e)
            Toast.makeText(this, "Error testing background", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Lists the enabled providers, then keeps the last known fix with the smallest accuracy
     * radius, so gps at 12 m beats network at 40 m. A provider without permission adds a note
     * instead of failing the whole run. Results go only to the log.
     */
    private fun testLocationServices() {
        try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            
            // Log available providers
            val providers = locationManager.getProviders(true)
            val debugInfo = StringBuilder()
            debugInfo.append("Location Providers:\n")
            for (provider in providers) {
                debugInfo.append("- $provider\n")
            }
            
            // Log last known locations
            var bestLocation: Location? = null
            for (provider in providers) {
                try {
                    val location = locationManager.getLastKnownLocation(provider)
                    if (location != null) {
                        if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                            bestLocation = location
                        }
                    }
                } catch (e: SecurityException) {
                    debugInfo.append("No permission for $provider\n")
                }
            }
            
            if (bestLocation != null) {
                debugInfo.append("\nBest Location:\n")
                debugInfo.append("Lat: ${bestLocation.latitude}\n")
                debugInfo.append("Lon: ${bestLocation.longitude}\n")
                debugInfo.append("Accuracy: ${bestLocation.accuracy}m\n")
                debugInfo.append("Provider: ${bestLocation.provider}\n")
            } else {
                debugInfo.append("\nNo location available\n")
            }
            
            Log.d("SleepTimer", "Location debug: $debugInfo")
            Toast.makeText(this, "Location debug logged", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e("SleepTimer", "Location debug failed", e)
            Toast.makeText(this, "Location debug failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Fetches weather for a fixed place name and reports through toast and log on the main thread;
     * a null result counts as failure.
     */
    private fun testWeatherServices() {
        try {
            Log.d("SleepTimer", "Testing weather services")
            
            // Fetch weather for a fixed location
            WeatherService.fetchCurrent(this, "Corfu, Greece") { weather ->
                runOnUiThread {
                    if (weather != null) {
                        val message = "Weather OK: ${weather.temperatureC}°C, ${weather.description}"
                        Log.d("SleepTimer", message)
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    } else {
                        Log.w("SleepTimer", "Weather test failed")
                        Toast.makeText(this, "Weather test failed", Toast.LENGTH_LONG).show()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("SleepTimer", "Weather debug failed", e)
            Toast.makeText(this, "Weather debug failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
