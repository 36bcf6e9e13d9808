package com.example.radio_en_linea_app.Controller.Player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.example.radio_en_linea_app.Controller.Chat.ChatFragment
import com.example.radio_en_linea_app.Controller.Main.PageViewModel
import com.example.radio_en_linea_app.Model.Track
import com.example.radio_en_linea_app.R
import com.example.radio_en_linea_app.Service.PlayerService
import com.squareup.picasso.Picasso

import org.json.JSONObject

class PlayerFragment : Fragment() {

    private lateinit var pageViewModel: PageViewModel
    lateinit var playerService: PlayerService
    var playerServiceBound: Boolean = false
    private var instagram: String = ""
    private var whatsapp: String = ""
    private var facebook: String = ""
    private var website: String = ""
    private lateinit var mainHandler: Handler
    private var delayMilisUpdate: Long = 30000; // Delay between live data updates.
    /**
     * The track starts with empty title and artist and an icon of -1 until song info arrives.
     */
    private var track = Track("","", -1)
    // Request queue of the live data fetches, built on the first one.
    private var queue: RequestQueue? = null

    // Task to continuously check async data.
    private val updateLiveDataTask = object : Runnable {
        override fun run() {
            getLiveData()
            // Reschedules itself, so live data is fetched every delayMilisUpdate ms (30000, so
            // every 30 s) until onDestroy removes the callback.
            mainHandler.postDelayed(this, delayMilisUpdate)
        }
    }

    // Connection with the foreground service.
    private val connection = object : ServiceConnection {

        // Event handler when the service is connected to player.
        override fun onServiceConnected(className: ComponentName, service: IBinder
        ) {
            // This cast only succeeds for the binder returned by PlayerService in this process.
            val binder = service as PlayerService.PlayerBinder
            playerService = binder.getService()
            Log.d("KatKiriKatKat", "onServiceConnected player service")
            playerServiceBound = true
            // Both listeners are registered before handlePrepare, so the prepared and play/pause
            // callbacks can reach this fragment.
            playerService.setOnPreparedPlayerListener { onPreparedPlayer() }
            playerService.setOnPlayPauseListener {onPlayPause(it)}
            playerService.handlePrepare()
        }

        // Event handler when the service is disconnected.
        override fun onServiceDisconnected(className: ComponentName) {
            // Called only when the service connection is lost unexpectedly; later play clicks are
            // ignored until it reconnects.
            playerServiceBound = false
        }
    }

    // Build a new instance of a player fragment with the given section id as parameter.
    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"
        @JvmStatic
        fun newInstance(sectionNumber: Int): PlayerFragment {
            // Stores the section number in the fragment arguments, so it is kept when the system
            // recreates the fragment.
            return PlayerFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Init page view model.
        pageViewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(
            PageViewModel::class.java).apply {
            // Defaults to section 1 when no arguments were given.
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        }

        // Check async data.
        mainHandler = Handler(Looper.getMainLooper())
        // The first fetch runs on the next main-loop pass, not after the first delay.
        mainHandler.post(updateLiveDataTask)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate current fragment player view and store in a variable.
        val root = inflater.inflate(R.layout.player, container, false)

        // Load static UI Components.
        configureUI(root)
        // The links must be set before any social button is clicked; the buttons were wired just
        // above in configureUI.
        getSocialMediaData()

        return root
    }

    override fun onStart() {
        super.onStart()
        val playerServiceIntent = Intent(getContext(), PlayerService::class.java)
        // Below Android O the service is not started explicitly; bindService with BIND_AUTO_CREATE
        // creates it instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context?.startForegroundService(playerServiceIntent)
        }
        context?.bindService(
            playerServiceIntent,
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    fun onPlayPause(playing: Boolean){
        Log.d("KatKiriKatKat", "onPlayPause fragment $playing")
        val btn_play = view?.findViewById<ImageButton>(R.id.playButton) ?: return
        if (playing){
            // The button background shows pause while playing and play otherwise.
            btn_play.setBackgroundResource(android.R.drawable.ic_media_pause)
        } else {
            btn_play.setBackgroundResource(android.R.drawable.ic_media_play)
        }
    }

    // After prepared player, set play button image.
    fun onPreparedPlayer() {
        Log.d("KatKiriKatKat", "Player is prepared!")
        val btn_play = view?.findViewById<ImageButton>(R.id.playButton) ?: return
        // Once the player is prepared, playback has not started yet, so the play icon is shown.
        btn_play.setBackgroundResource(android.R.drawable.ic_media_play)
    }

    // Load all static components of the layout.
    private fun configureUI(root: View) {
        configurePlayerUI(root)
        configureSocialButtons(root)
        configureChatButton(root)
    }

    private fun configureChatButton(root: View) {
        // Adding listener to chat button.
        val viewPager = activity?.findViewById<View>(R.id.view_pager) as ViewPager
        val btn_go_chat = root.findViewById<Button>(R.id.goChatButton)
        Log.d("KatKiriKatKat", "Configuring chat button")
        btn_go_chat.setOnClickListener {
            Log.d("KatKiriKatKat", "Go chat tab")
            // Page index 1 of the activity's pager is the chat tab.
            viewPager.currentItem = 1
        }
    }

    private fun configurePlayerUI(root: View) {
        // Adding listener to button play.
        root.findViewById<ImageButton>(R.id.playButton).setOnClickListener {

            // Toggle player play pause.
            if (playerServiceBound) {
                // Clicks before the service is bound do nothing.
                playerService.handlePlayPause()
            }
        }
    }

    // Async task to get stream information data. (Like current playing song and what programs are playing now)
    private fun getLiveData() {

        // Get API ENDPOINT FROM RESOURCES
        val api_endpoint =
            this.getString(R.string.api_url) + ":" + this.getString(R.string.api_port) +
                    this.getString(R.string.live_endpoint) + this.getString(R.string.station_id)
        Log.d("KatKiriKatKat", "Getting live data: $api_endpoint")

        // Create request.
        val request = JsonObjectRequest(
            Request.Method.GET, api_endpoint, null,
            { response ->

                // Get all JSON data retrieved from the API.
                val streamer_name = response.getString("streamer")
                val station_name = response.getString("station_name")
                val station_desc = response.getString("station_description")
                updateStationName(station_name);
                updateStationDesc(station_desc);

                // Make appropiate updates to the UI and player data.
                if (streamer_name != "") {
                    // The streamer name is also written over the station name set just above.
                    updateStreamerInfo(response) // Dont override streamer info with song info.
              } else {
                    updateSongInfo(response)
                }

                Log.d("KatKiriKatKat", "New data ($streamer_name, $station_name, $station_desc)")
            }, {
                // Print error message.
                Log.d("KatKiriKatKat", "Error getting live data: $it")
            }
        )
        // Trigger the task added a request queue.
        if (queue == null) queue = Volley.newRequestQueue(activity)
        // Later fetches reuse the queue, which onDestroy stops.
        queue?.add(request)
    }

    // Load social media links to open them from outside.
    private fun getSocialMediaData() {
        // Get API RESOURCE.
        val api_endpoint =
            this.getString(R.string.api_url) + "/station/social/3"

        // This endpoint is only logged; all four links come from string resources.
        Log.d("KatKiriKatKat", "$api_endpoint")
        facebook = this.getString(R.string.facebook_url)
        instagram = this.getString(R.string.instagram_url)
        whatsapp = this.getString(R.string.whatsapp_url)
        website = this.getString(R.string.website_url)
    }

    // Update program info.
    private fun updateStreamerInfo(response: JSONObject) {

        // Get JSON info.
        val streamer = response.getString("streamer")
        val streamer_photo = response.getString("streamer_photo")
        val streamer_whatsapp = response.getString("streamer_whatsapp")

        // Update UI component.
        updateStationName(streamer)
        // An empty or null photo path yields "", so the previous art stays.
        val streamer_photo_url = createStreamerImageUrl(streamer_photo)
        if (streamer_photo_url != "") {
            updateSongArt(streamer_photo_url)
        }

        // Update whatsapp url if data exists in API.
        if (streamer_whatsapp != "") {
            // Only a non-empty number replaces the link; otherwise the last one, or the one from
            // resources, is kept.
            whatsapp = this.getString(R.string.whatsapp_template) + streamer_whatsapp
        }

        // Update track info.
        if (playerServiceBound) {
            Log.d("KatKiriKatKat", "Updating streamer info ($streamer, $streamer_whatsapp)")
            // The notification shows the streamer name as the title and the WhatsApp number as the
            // second line, with the app logo as the icon.
            playerService.updateNotificationInfo(Track(streamer, streamer_whatsapp, R.drawable.logo))
        }
    }

    private fun updateSongInfo(response: JSONObject) {
        // Get JSON info.
        val song_text = response.getString("song_text")
        val song_title = response.getString("song_title")
        val song_art = response.getString("song_art")
        val song_genre = response.getString("song_genre") // Not used yet.
        val song_artist = response.getString("song_artist") // Not used yet.


        // Update UI component.
        updateSongTitle(song_title);
        updateSongText(song_text);
        updateSongArt(song_art);

        // Update track info.
        if (playerServiceBound) {
            Log.d("KatKiriKatKat", "Updating song info ($song_title, $song_text)")
            // The notification gets the song title and song text, with the app logo as the icon.
            playerService.updateNotificationInfo(Track(song_title, song_text, R.drawable.logo))
        }
    }

    // Chage UI station name.
    private fun updateStationName(stationName: String) {
        // An empty value keeps the text already on screen.
        if (stationName == "") return
        val stationNameElement = view?.findViewById<TextView>(R.id.slogan) ?: return
        stationNameElement.text = stationName;
    }

    private fun updateStationDesc(stationDescription: String) {
        if (stationDescription == "") return
        val stationDescElement = view?.findViewById<TextView>(R.id.description) ?: return
        stationDescElement.text = stationDescription;
    }

    // Change player title
    private fun updateSongTitle(songTitle: String) {
        // Only the stored track changes here; no view is updated.
        track.setTitle(songTitle)
    }

    // Store the song text as the track artist.
    private fun updateSongText(songText: String) {
        track.setArtist(songText)
    }

    // Change song art image.
    private fun updateSongArt(songArt: String) {
        // Empty check.
        if (songArt == "") return
        Log.d("KatKiriKatKat", "Trying to load photo: $songArt")

        // Store Player UI components.
        val songArtElement = view?.findViewById<ImageButton>(R.id.imageButton) ?: return
        loadImage(songArt, songArtElement)
    }

    // Load image from url and put it into the corresponding ImageButton.
    private fun loadImage(imageUrl: String, imageButton: ImageButton){
        Picasso.with(getContext()).load(imageUrl).into(imageButton);
    }

    // Recieve image url from API relative path.
    private fun createStreamerImageUrl(streamerPhoto: String?): String {
        if (streamerPhoto != null && streamerPhoto != "") {
            // For example, a photo path "p.jpg" becomes api_url + ":" + api_port + "/p.jpg".
            return this.getString(R.string.api_url) + ":" + this.getString(R.string.api_port)  + "/" + streamerPhoto
        }
        return ""
    }

    // Media listeners.
    private fun configureSocialButtons(view: View) {
        Log.d("KatKiriKatKat", "Adding listeners to social buttons")
        val wa_button = view.findViewById<ImageButton>(R.id.waButton)
        val face_button = view.findViewById<ImageButton>(R.id.faceButton)
        val insta_button = view.findViewById<ImageButton>(R.id.instaButton)
        val website_button = view.findViewById<ImageButton>(R.id.websiteButton)

        // Each listener reads its field when clicked, so later link changes apply without
        // rebinding.
        wa_button.setOnClickListener {
            openUrl(whatsapp)
        }
        face_button.setOnClickListener {
            openUrl(facebook)
        }
        insta_button.setOnClickListener {
            openUrl(instagram)
        }
        website_button.setOnClickListener {
            openUrl(website)
        }
    }

    // Open external link on web browser.
    private fun openUrl(url: String) {
        Log.d("KatKiriKatKat", "Trying to open link: $url")
        // Empty links are ignored, so the button does nothing.
        if (url == "") return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity?.startActivity(intent)
    }

    private fun checkPlayIconOnResume(){
        // Play button must be present.
        val btn_play = view?.findViewById<View>(R.id.playButton) as ImageButton

        // Sync play button icon with player state.
        if (playerServiceBound) {
            // The icon is resynced on resume because the player state can change while the
            // fragment is not visible.
            onPlayPause(playerService.isPlaying())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("KatKiriKatKat", "Destroy fragment")
        // The update task is stopped first so no fetch runs after the fragment is gone, and a
        // reply still on its way is dropped.
        mainHandler.removeCallbacks(updateLiveDataTask)
        queue?.cancelAll(RequestQueue.RequestFilter { true })
        queue?.stop()
        if (playerServiceBound) {
            // Playback is stopped before unbinding, and the flag is cleared so later code does not
            // call the service.
            playerService.stop()
            context?.unbindService(connection)
            playerServiceBound = false
        }
    }

    override fun onResume() {
        super.onResume()
        checkPlayIconOnResume();

        // Every PlayerFragment and ChatFragment in the parent manager is detached and reattached,
        // which rebuilds their views on each resume.
        parentFragmentManager.fragments.map {
            if (it is PlayerFragment || it is ChatFragment) {
                val fragmentTransaction = parentFragmentManager.beginTransaction()
                fragmentTransaction.detach(it)
                fragmentTransaction.attach(it)
                fragmentTransaction.commit()
            }
        }
    }
}
