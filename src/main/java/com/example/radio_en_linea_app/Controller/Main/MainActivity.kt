/*
 * Builds the main screen's two-page pager. Position 0 gets a PlayerFragment made by
 * newInstance(1). Every other position gets a ChatFragment made by newInstance(2). The adapter
 * works on supportFragmentManager, so both pages are fragments owned by this activity.
 */
package com.example.radio_en_linea_app.Controller.Main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.example.radio_en_linea_app.Controller.Chat.ChatFragment
import com.example.radio_en_linea_app.Controller.Player.PlayerFragment
import com.example.radio_en_linea_app.R

/**
 * Main screen: the player on page 0 and the chat on page 1.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT holds pages that are off screen at STARTED, so
        // only the visible page is resumed. SignUpTest relies on this when it checks the player
        // and chat pages.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return if (position == 0) PlayerFragment.newInstance(1) else ChatFragment.newInstance(2)
            }

            override fun getCount(): Int {
                // Two pages keep the pager to positions 0 and 1, so the else branch of getItem
                // only ever builds the chat.
                return 2
            }
        }
    }
}
