package com.pririvia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.Bundle
import android.os.IRemoteCallback
import android.os.Looper
import android.service.dreams.DreamActivity
import android.service.dreams.DreamService
import android.service.dreams.IDreamManager
import android.service.dreams.IDreamService
import android.view.View
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does: the package manager's launch intent, through its whole start-up. */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    // The launch intent comes from the manifest, so this follows whichever activity is the
    // launcher. The !! fails if there is none.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() takes the activity through create, start, post-create, resume and visible.
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("SleepTimerPrefs", Context.MODE_PRIVATE)

/** Whether the three keys of a running timer are gone from the preferences. */
fun timerKeysCleared() = listOf("timer_end_time", "selected_action", "timer_duration").none { prefs().contains(it) }

/** Runs what is due on the main thread, after [millis] more have passed. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Moves the local time zone so that the wall clock reads [hour]:30; the caller restores the zone. */
fun pinHour(hour: Int) {
    val day = 24 * 3600_000L
    val sinceMidnightUtc = System.currentTimeMillis() % day
    // The offset is the wanted wall time minus the current UTC time of day, modulo one day. At
    // 10:00 UTC, hour 13 gives +3.5 h (12 600 000 ms) and hour 3 gives −6.5 h. Both read :30,
    // leaving half an hour of margin before the hour changes.
    TimeZone.setDefault(SimpleTimeZone(((hour * 3600_000L + 1800_000L - sinceMidnightUtc) % day).toInt(), "Pinned"))
}

/** The drawable resource that [view]'s background was loaded from. */
fun backgroundRes(view: View): Int = shadowOf(view.background).createdFromResId

/** Waits for the weather thread's answer to reach [view] on the main thread. */
fun awaitText(view: TextView): String {
    // 600 rounds of 50 ms wait about 30 s at most. After that the current text is returned, even
    // if empty.
    repeat(600) {
        // Running the main looper first lets a posted runOnUiThread block land before each check.
        idle()
        if (view.text.isNotEmpty()) return view.text.toString()
        Thread.sleep(50)
    }
    return view.text.toString()
}

/**
 * Binds the dream and attaches it through its service interface, as the system does. The system's
 * dream manager, played here, opens the dream's window in a DreamActivity, added to [dreamActivities].
 */
fun attachDream(dreamActivities: MutableList<Activity>): Pair<SleepTimerDreamService, IDreamService> {
    val service = Robolectric.buildService(SleepTimerDreamService::class.java).create().get()
    // Only startDreamActivity is acted on. Every other call on the manager returns null.
    val manager = Proxy.newProxyInstance(IDreamManager::class.java.classLoader, arrayOf(IDreamManager::class.java)) { _, method, args ->
        if (method.name == "startDreamActivity") {
            dreamActivities += Robolectric.buildActivity(DreamActivity::class.java, args[0] as Intent).setup().get()
        }
        null
    }
    // The dream service reaches its manager through this private field, so the proxy must be in
    // place before attach.
    DreamService::class.java.getDeclaredField("mDreamManager").apply { isAccessible = true }.set(service, manager)
    val dream = IDreamService.Stub.asInterface(service.onBind(Intent()))
    dream.attach(Binder(), false, false, object : IRemoteCallback.Stub() {
        override fun sendResult(data: Bundle?) {}
    })
    // Lets the dream's window start through the proxy before returning.
    idle()
    return service to dream
}
