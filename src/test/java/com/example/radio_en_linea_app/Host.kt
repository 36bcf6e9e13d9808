package com.example.radio_en_linea_app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.example.radio_en_linea_app.Controller.Main.MainActivity
import com.example.radio_en_linea_app.Service.PlayerService
import com.example.radio_en_linea_app.Utilities.ACCEPTED_TERMS_KEY
import com.example.radio_en_linea_app.Utilities.LocalStorage
import com.example.radio_en_linea_app.Utilities.USERNAME_KEY
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** What the tests need of Android's part: the main looper's clock, and the system's start and binding of PlayerService. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Lets the main looper and the app's own threads run until [done], for at most [seconds]. */
    fun waitFor(seconds: Long = 15, done: () -> Boolean) {
        // The deadline uses wall-clock time, since sockets and network threads run in real time,
        // apart from the looper's clock.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            // Each turn advances the main looper 10 ms and sleeps 10 ms, so background threads can
            // post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // done() is checked once more, so a condition met right at the deadline still passes.
        assertTrue("timed out", done())
    }

    /** Builds PlayerService as the system would and hands its binder to whoever binds it. */
    fun playerService(): ServiceController<PlayerService> {
        val service = Robolectric.buildService(PlayerService::class.java).create()
        val component = ComponentName(app, PlayerService::class.java)
        // Robolectric starts no service on bindService. Registering the binder lets the app's
        // bindService connect.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(Intent().setComponent(component)))
        return service
    }

    /** A signed-up user with accepted terms on the main screen. */
    fun mainScreen(username: String): ActivityController<MainActivity> {
        // Both keys are stored before the activity is built, so it starts as it would for a
        // signed-up user.
        LocalStorage(app).setItem(USERNAME_KEY, username)
        LocalStorage(app).setItem(ACCEPTED_TERMS_KEY, "true")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
