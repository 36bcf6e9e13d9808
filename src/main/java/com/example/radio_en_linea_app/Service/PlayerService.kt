package com.example.radio_en_linea_app.Service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.example.radio_en_linea_app.Controller.Main.MainActivity
import com.example.radio_en_linea_app.Model.Track
import com.example.radio_en_linea_app.R
import com.example.radio_en_linea_app.Utilities.NOTIFICATION_ACTION_PLAY
import com.example.radio_en_linea_app.Utilities.NOTIFICATION_PLAY_EXTRA
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * Media browser service that owns the one ExoPlayer, its media session and the foreground
 * notification. Activities bind through PlayerBinder and call its methods directly.
 */
class PlayerService : MediaBrowserServiceCompat() {
    // Exo player
    private var player: ExoPlayer? = null
    private var mainHandler: Handler? = null

    /**
     * Set only by the STATE_READY callback registered in handlePrepare; until then handlePlayPause
     * ignores every request.
     */
    private var isPrepared: Boolean = false

    // Notification
    private var notificationManager: NotificationManager? = null

    private var activity: MainActivity? = null

    // Binder returned to bound clients
    private val binder = PlayerBinder()

    private lateinit var wifiManager: WifiManager
    private lateinit var wifiLock: WifiManager.WifiLock

    // Media session details
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null

    // State listeners
    private lateinit var onPlayPauseListener: (isPlaying: Boolean) -> Unit
    /**
     * Both listeners are lateinit: if a callback fires or handlePlayPause runs before the matching
     * setter was called, reading them throws UninitializedPropertyAccessException. Set them before
     * handlePrepare.
     */
    private lateinit var onPreparedPlayerListener: () -> Unit

    // Track details

    private var track = Track("","",-1)

    // Notification actions service call back
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only the play extra toggles playback; a missing extra or any other value is ignored.
        override fun onReceive(context: Context, intent: Intent) {
            val playPause = intent.extras
                ?.getString(NOTIFICATION_PLAY_EXTRA)
            Log.d("KatKiriKatKat", "Broadcast receiver notification action: $playPause")
            if (NOTIFICATION_ACTION_PLAY == playPause) {
                handlePlayPause()
            }
        }
    }

    /**
     * On service create
     * Handle every process that is only done the first time that the service is created
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("KatKiriKatKat", "onCreate player")
        // The Wi-Fi lock comes first, then the channel, then the player. initializePlayer posts a
        // notification on CHANNEL_ID, so the channel must exist by then.
        acquireWifiLock()
        configureNotification()
        initializePlayer() // Inicializar automáticamente el reproductor
    }

    /**
     * Initialize player
     * */
    fun initializePlayer() {
        // Evitar la inicialización si el reproductor ya ha sido inicializado
        if (player != null) return

        // The null check above means this runs once per player instance. releasePlayer sets player
        // to null, so a later call builds a new session.
        buildMediaSession()

        // Obtener la URL de streaming desde recursos
        val streamingUrl = getString(R.string.streaming_url)

        try {
            // Inicializar el reproductor con el contexto correspondiente
            player = ExoPlayer.Builder(this)
                .setWakeMode(PowerManager.PARTIAL_WAKE_LOCK)
                .build()
                .apply {
                    // The connector maps session transport controls onto this player. Activating
                    // the session lets media controllers see it.
                    mediaSessionConnector?.setPlayer(this)
                    mediaSession?.setActive(true)

                    val mediaItem = MediaItem.Builder().setUri(streamingUrl).build()
                    // This only sets the item; buffering starts when handlePrepare calls
                    // prepare().
                    setMediaItem(mediaItem)
                }

            // Mostrar la notificación con el ícono inicial
            createNotification(applicationContext, track, R.drawable.ic_play)

        } catch (e: Exception) {
            // Registrar errores relacionados con la inicialización del reproductor
            Log.d("KatKiriKatKat", "Error preparing player: $streamingUrl")
        }
    }

    /**
     * Build media session details
     */
    fun buildMediaSession() {
        // Create a MediaSessionCompat.
        mediaSession = MediaSessionCompat(baseContext, MEDIA_SESSION_TAG)

        // Attach MediaSession to MediaSessionConnector.
        mediaSessionConnector = MediaSessionConnector(mediaSession!!)
        // Media browser clients are told of the service's connection once it has a session.
        sessionToken = mediaSession!!.sessionToken
    }

    /**
     * Release player and notification when the service is not running
     */
    fun releasePlayer() {
        mediaSession?.release()
        player?.release()
        player = null
    }

    /**
     * On service start
     * Handle every process that is done each time that the service is called via startService
     * @param intent Intent sent from  Context.startService(Intent) to this method.
     * @param flags Additional information about the start request. Either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId Integer representing this specific request to start. Use with stopSelfResult(int).
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the system recreates the service after killing it and may call this
        // with a null intent, which is why the parameter is nullable.
        super.onStartCommand(intent, flags, startId)
        Log.d("KatKiriKatKat", "onStartCommand player")
        // Set the mode to keep running after the service is terminated
        return START_STICKY
    }

    /**
     * Handle player prepare
     * Emulate the OnPreparedListener interface
     */
    fun handlePrepare() {
        Log.d("KatKiriKatKat", "handlePrepare")
        try {
            // STATE_READY is reported again after each rebuffer, so the prepared listener can run
            // more than once.
            player?.addListener(object:Player.Listener  {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    super.onPlaybackStateChanged(playbackState)
                    Log.d("KatKiriKatKat", "onPlaybackStateChanged"+ playbackState.toString())
                    if (playbackState == ExoPlayer.STATE_READY) {
                        //Player is ready
                        Log.d("KatKiriKatKat", "State ready exo")
                        isPrepared = true
                        onPreparedPlayerListener()
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    super.onIsPlayingChanged(isPlaying)
                    Log.d("KatKiriKatKat", "onPlayPauseListener")
                    onPlayPauseListener(isPlaying)
                }

            })


            // prepare() returns at once; readiness arrives later through onPlaybackStateChanged.
            player?.prepare()

            createNotification(applicationContext, track, R.drawable.ic_play)
        } catch (ex: Exception) {
            Log.d("KatKiriKatKat", "Error preparing player: " + ex.toString())
        }
    }

    /**
     * Handle player play action
     */
    fun handlePlayPause() {
        Log.d("KatKiriKatKat", "handlePlayPause PlayerService")
        if (!isPrepared) {
            return
        }
        // The notification button shows the next action: ic_play after pausing, ic_pause after
        // starting playback.
        if (player != null && player!!.isPlaying) {
            player?.pause()
            createNotification(applicationContext, track, R.drawable.ic_play)
        } else {
            player?.play()
            createNotification(applicationContext, track, R.drawable.ic_pause)
        }
        // onIsPlayingChanged reports the same change too, so the listener may receive the same
        // value twice.
        onPlayPauseListener(isPlaying())
    }

    /**
     * Set on play pause listener
     * @param onPlayPauseListener Callback to trigger every time that the player state is changed
     */
    fun setOnPlayPauseListener(onPlayPauseListener: (isPlaying: Boolean) -> Unit) {
        this.onPlayPauseListener = onPlayPauseListener
    }

    /**
     * Set on prepared player listener
     * @param onPreparedPlayerListener Callback to trigger every time that the player is prepared
     */
    fun setOnPreparedPlayerListener(onPreparedPlayerListener: () -> Unit) {
        this.onPreparedPlayerListener = onPreparedPlayerListener
    }

    /**
     * Update notification information
     * @param newTrack Track with updated information
     */
    fun updateNotificationInfo(newTrack: Track) {
        track = newTrack
        // The action keeps the play or pause icon that the player's state calls for.
        createNotification(applicationContext, track, if (isPlaying()) R.drawable.ic_pause else R.drawable.ic_play)
    }

    /**
     * Stop player service
     * Close the service in case that the player is stopped
     */
    fun stop() {
        stopSelf()
    }

    // Acquire wifi lock
    private fun acquireWifiLock() {
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Keeps the Wi-Fi radio active while streaming with the screen off; released in onDestroy.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lockStreamingApp")
        wifiLock.acquire()
    }

    // Release wifi lock
    private fun releaseWifiLock() {
        wifiLock.release()
    }

    // Check notification build version
    private fun configureNotification() {
        // On Android Oreo/API 26 and above, set up the channel, the action receiver and the cleanup service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
            // The filter action must equal the action string checked in onReceive's extra handling
            // for the toggle to reach handlePlayPause.
            applicationContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(NOTIFICATION_ACTION_PLAY)
            )
            // Starts a companion service whose onTaskRemoved stops it when the task is swiped
            // away.
            applicationContext.startService(
                Intent(
                    baseContext,
                    OnClearFromRecentService::class.java
                )
            )
        }
    }

    // Create notification channel
    // SDK is 26 or > due to that method is called
    private fun createChannel() {
        // Check Android Oreo/API 26 version, if it is, then create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                "Gatitos",
                NotificationManager.IMPORTANCE_LOW
            )

            // Configure the notification channel.
            notificationManager =
                applicationContext.getSystemService(NotificationManager::class.java)

            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    // Is player playing
    // Returns true if player is different from null and is playing
    fun isPlaying(): Boolean {
        return player != null && player!!.isPlaying
    }

    /**
     * On service destroy
     * Action used to close the service
     */
    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy; the lock and player are released before the receiver is
        // unregistered and notifications are cleared.
        releaseWifiLock()
        releasePlayer()

        // release broadcast receiver, registered on Android Oreo and > only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.applicationContext?.unregisterReceiver(broadcastReceiver)
        }

        // Clearing all notification on Android Oreo and > if the app is kill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager!!.cancelAll()
        }
        Log.d("KatKiriKatKat", "onDestroy Stop music service")
    }

    /**
     * On low device memory
     * Action triggered when the system is at critical state
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Log.d("KatKiriKatKat", "onLowMemory :(")
    }

    /**
     * Player binder class
     * Defines the public methods than can be access from the activity
     */
    inner class PlayerBinder : Binder() {
        fun getService(): PlayerService {
            return this@PlayerService
        }
    }

    /**
     * On bind service
     * Return the player binding information, or the media browser's to a media browser client
     * @param intent Intent sent from bindService(android.content.Intent, android.content.ServiceConnection, int) to this method.
     */
    override fun onBind(intent: Intent?): IBinder? {
        if (intent?.action == SERVICE_INTERFACE) {
            return super.onBind(intent)
        }
        return binder
    }

    private fun getIconBitmap(): Bitmap {
        // -1 marks a track without an image; the app logo is used instead.
        val iconId = if (track.image != -1) track.image else R.drawable.logo
        return BitmapFactory.decodeResource(applicationContext.resources, iconId)
    }

    // Create the player notification and start the service in the foreground
    // SDK is 26 or > due to that method is called
    private fun createNotification(context: Context, track: Track, playButton: Int) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a new manager for the notification.
            val notificationManager = NotificationManagerCompat.from(context)

            // Store a default icon if track does not contain one
            if (track.image == -1) {
                // This mutates the Track passed in, which is usually the service's own track
                // field, so the defaults persist for later notifications and browser items.
                track.image = R.drawable.logo
            }

            // Store app title if track does not contain one
            if (track.title == "") {
                track.title = getString(R.string.app_name)
            }

            // Creates a bitmap from the icon used in the notification
            val largeIcon =
                BitmapFactory.decodeResource(context.resources, track.image)

            // Creates an intent for the playpause button. The playpause button
            // sends an intent with the action ACTION_PLAY when clicked.
            val playPauseIntent = Intent(context, NotificationActionService::class.java)
                .setAction(ACTION_PLAY)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh the same
            // PendingIntent.
            val playPausePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                playPauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Build the notification.
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(
                context,
                CHANNEL_ID
            )
                .setSmallIcon(R.drawable.ic_music_note)
                .setContentTitle(track.title)
                .setContentText(track.artist)
                .setLargeIcon(largeIcon)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(true) // Add playpause button.
                .addAction(playButton, "Play", playPausePendingIntent)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, MainActivity::class.java)
                            .setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                            ),
                        0
                    )
                )
                .setStyle(
                    MediaStyle()
                        // Attach our MediaSession token
                        .setMediaSession(mediaSession?.sessionToken)
                )
                .setPriority(NotificationCompat.PRIORITY_MAX)

            val builtNotification = builder.build()
            builtNotification.flags = builtNotification.flags or Notification.FLAG_FOREGROUND_SERVICE
            // Notification id 1 is reused, so each call replaces the single player notification
            // instead of adding a new one, and keeps the service in the foreground.
            startForeground(1, builtNotification)
            // The last built notification is kept in the companion object, which is shared by
            // every instance.
            notification = builtNotification
        }
    }


    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Returns the same root for every client, regardless of package or uid.
        return BrowserRoot(MEDIA_ROOT_ID,null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {

        val mediaItems = mutableListOf<MediaBrowserCompat.MediaItem>()

        // Only the root has children: one playable item describing the current track. Any other
        // parent id gets an empty list.
        if(parentId == MEDIA_ROOT_ID) {

          val mediaDescription =  MediaDescriptionCompat.Builder()
                .setMediaId(getString(R.string.streaming_url))
                .setTitle(track.title)
                .setDescription(track.artist)
                .setIconBitmap(getIconBitmap())
                .build()
            mediaItems.add(MediaBrowserCompat.MediaItem(mediaDescription,MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

        }



        result.sendResult(mediaItems)

    }

    companion object {
        // Defines the channel name used in notifications
        const val CHANNEL_ID = "channel1_notification_com.radioenlinea"
        var notification: Notification? = null
        const val MEDIA_ROOT_ID = "com.radioenlinea.media-root-id"
        const val ACTION_PLAY = "action_play"
        const val MEDIA_SESSION_TAG = "radio_app_session_tag"

    }
}
