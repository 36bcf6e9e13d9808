/*
 * Tests the player page and PlayerService under Robolectric against a station server that serves
 * stubs/stations.json. onAir rewrites that file and stop restores it. start writes an empty
 * streamer with the description "En vivo", builds the service and the main screen, and waits until
 * the prepared stream gives the play button its play icon, so every test begins paused. Tests read
 * the page through view and drawn, and the service's static notification through notification,
 * actionIcon and title. Tests that destroy the activity and service themselves set tornDown so
 * that stop skips them.
 */
package com.example.radio_en_linea_app

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import com.android.volley.NetworkDispatcher
import com.example.radio_en_linea_app.Controller.Main.MainActivity
import com.example.radio_en_linea_app.Service.OnClearFromRecentService
import com.example.radio_en_linea_app.Service.PlayerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Jobs 5 to 9 and 16, against the station stand-in of stubs/, which must be running. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val stations = File("stubs/stations.json")
    /**
     * This is read when the test instance is built, before any test writes the file, so stop can
     * put it back.
     */
    private val savedStations = stations.readText()
    private lateinit var service: ServiceController<PlayerService>
    private lateinit var main: ActivityController<MainActivity>
    private var tornDown = false

    private fun <T : View> view(id: Int) = main.get().findViewById<T>(id)
    /**
     * The resource id the view's background was made from, which tells the play and pause states
     * apart.
     */
    private fun drawn(view: View) = shadowOf(view.background).createdFromResId
    /**
     * The !! makes a test fail at once when no notification has been posted.
     */
    private val notification get() = PlayerService.notification!!
    /**
     * The first action is play/pause, and its icon id shows which state it offers.
     */
    private val actionIcon get() = notification.actions[0].getIcon().resId
    private val title get() = notification.extras.getString(Notification.EXTRA_TITLE)
    /**
     * Counts Volley's dispatcher threads alive in the JVM, to tell whether a fetch starts a new
     * request queue.
     */
    private fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    /**
     * Writes one station under key "3". The arguments go into the JSON unescaped, so they must
     * hold no quote or backslash.
     */
    private fun onAir(streamer: String, whatsapp: String, description: String) {
        stations.writeText("""{"3": {"station_name": "Estación", "station_description": "$description",
            "streamer": "$streamer", "streamer_photo": "images/streamer.png", "streamer_whatsapp": "$whatsapp",
            "song_title": "Canción", "song_text": "Intérprete", "song_art": "http://127.0.0.1:8090/images/song.png",
            "song_genre": "Salsa", "song_artist": "Intérprete"}}""")
    }

    /** The colour in the middle of the song art button's image. */
    private fun artColour() = (view<ImageButton>(R.id.imageButton).drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) }

    @Before
    fun start() {
        // An empty streamer makes the page show the song, as liveDataShowsTheSongOrTheStreamer
        // expects at first.
        onAir("", "", "En vivo")
        // The service comes first so that the player page's bind finds it.
        service = Host.playerService()
        main = Host.mainScreen("Ana")
        // Once the stream is prepared, the button shows play.
        Host.waitFor { drawn(view(R.id.playButton)) == android.R.drawable.ic_media_play }
    }

    @After
    fun stop() {
        stations.writeText(savedStations)
        // Tests that set tornDown already destroyed both, so they are not destroyed a second time.
        if (!tornDown) {
            main.destroy()
            service.destroy()
        }
    }

    @Test
    fun thePlayButtonTogglesPlaybackAndTheNotificationsIcon() {
        main.pause().resume()
        val play = view<ImageButton>(R.id.playButton)
        play.performClick()
        // Playing starts asynchronously and is waited for, while the pause after the second click
        // is checked at once.
        Host.waitFor { service.get().isPlaying() }
        assertEquals(android.R.drawable.ic_media_pause, drawn(play))
        assertEquals(R.drawable.ic_pause, actionIcon)

        play.performClick()
        assertFalse(service.get().isPlaying())
        assertEquals(android.R.drawable.ic_media_play, drawn(play))
        assertEquals(R.drawable.ic_play, actionIcon)

        // The notification's media controls are the player's session.
        assertEquals(service.get().sessionToken!!.token, notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION))
    }

    @Test
    fun theNotificationsActionTogglesPlayback() {
        // Fires the same PendingIntent the notification's button holds, without touching the page.
        notification.actions[0].actionIntent.send()
        Host.waitFor { service.get().isPlaying() }
        assertEquals(R.drawable.ic_pause, actionIcon)
    }

    @Test
    fun liveDataShowsTheSongOrTheStreamer() {
        // The first fetch has an empty streamer, so the title is the song.
        Host.waitFor { title == "Canción" }
        assertEquals("Estación", view<TextView>(R.id.slogan).text.toString())
        assertEquals("En vivo", view<TextView>(R.id.description).text.toString())
        assertEquals("Intérprete", notification.extras.getString(Notification.EXTRA_TEXT))
        // The action still shows play, as the paused player calls for.
        assertEquals(R.drawable.ic_play, actionIcon)
        // The centre pixel is compared as an ARGB int once the song art has loaded into the
        // button.
        Host.waitFor { artColour() == 0xff8e24aa.toInt() }

        // The thread count is taken before the switch so the next fetch can be compared with it.
        val threads = volleyThreads()
        onAir("DJ Luna", "5215550001", "")
        // Moving the main looper's clock 30 seconds on lets the timed refetch run and pick up the
        // rewritten file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // With a streamer set, the title turns to the streamer and the art to a different image.
        Host.waitFor { title == "DJ Luna" && artColour() == 0xff009688.toInt() }
        // The next fetch starts no more request threads.
        assertTrue(volleyThreads() <= threads)
        assertEquals("DJ Luna", view<TextView>(R.id.slogan).text.toString())
        // An empty description keeps the one shown.
        assertEquals("En vivo", view<TextView>(R.id.description).text.toString())
        assertEquals("5215550001", notification.extras.getString(Notification.EXTRA_TEXT))
        view<ImageButton>(R.id.waButton).performClick()
        // The wa button now builds its link from the streamer's whatsapp number.
        assertEquals(Uri.parse("https://wa.me/5215550001"), shadowOf(main.get()).nextStartedActivity.data)

        // Closed while a fetch is on its way, the player gets no late reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        main.destroy()
        service.destroy()
        tornDown = true
        // The sleep and idle let a reply already on its way arrive after destroy, and the test
        // passes only if handling it throws nothing.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theSocialButtonsOpenTheirLinks() {
        // Each button must fire ACTION_VIEW with the URL from its own string resource.
        for ((button, link) in listOf(R.id.waButton to R.string.whatsapp_url, R.id.faceButton to R.string.facebook_url,
                R.id.instaButton to R.string.instagram_url, R.id.websiteButton to R.string.website_url)) {
            view<ImageButton>(button).performClick()
            // nextStartedActivity pops the intent, so each pass reads only its own button's.
            val opened = shadowOf(main.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse(main.get().getString(link)), opened.data)
        }
    }

    @Test
    fun aMediaBrowserGetsTheRootAndTheCurrentTrack() {
        Host.waitFor { title == "Canción" }
        val component = ComponentName(Host.app, PlayerService::class.java)
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        // Registers this bind intent so that the browser's bindService reaches the service's
        // onBind.
        shadowOf(Host.app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.get().onBind(bind))

        var connected = false
        val browser = MediaBrowserCompat(Host.app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() { connected = true }
        }, null)
        browser.connect()
        Host.waitFor { connected }
        assertEquals(PlayerService.MEDIA_ROOT_ID, browser.root)

        var items: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) { items = children }
        })
        Host.waitFor { items != null }
        // single() requires exactly one child, the current track.
        val item = items!!.single()
        assertTrue(item.isPlayable)
        assertEquals("Canción", item.description.title.toString())
        assertEquals("Intérprete", item.description.description.toString())
        browser.disconnect()
    }

    @Test
    fun closingThePlayerStopsTheServiceAndReleasesItsHold() {
        view<ImageButton>(R.id.playButton).performClick()
        Host.waitFor { service.get().isPlaying() }
        // The lock is read by reflection from the wifiLock field, because the service exposes no
        // getter for it.
        val wifiLock = ReflectionHelpers.getField<WifiManager.WifiLock>(service.get(), "wifiLock")
        assertTrue(wifiLock.isHeld)

        main.destroy()
        // Destroying the activity alone must already make the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        tornDown = true
        // After destroy, playback is off, both locks are released, no notification is left, and no
        // receiver of a class nested in PlayerService is still registered.
        assertFalse(service.get().isPlaying())
        assertFalse(wifiLock.isHeld)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(shadowOf(Host.app).registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == PlayerService::class.java })

        val onClear = Robolectric.buildService(OnClearFromRecentService::class.java).create().get()
        // Removing the task from recents must make OnClearFromRecentService stop itself.
        onClear.onTaskRemoved(Intent())
        assertTrue(shadowOf(onClear).isStoppedBySelf)
    }
}
