/*
 * Tests the screens before the main one. These are AuthActivity's sign-up and its routing by the
 * stored keys, TermsActivity's accept button, and the main screen's pager. Each test builds
 * activities with Robolectric and learns where they went by popping the next started intent
 * through started. storage is a LocalStorage over the same test application the activities write
 * to, so what they store can be read back here.
 */
package com.example.radio_en_linea_app

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.example.radio_en_linea_app.Controller.Auth.AuthActivity
import com.example.radio_en_linea_app.Controller.Chat.ChatFragment
import com.example.radio_en_linea_app.Controller.Main.MainActivity
import com.example.radio_en_linea_app.Controller.Player.PlayerFragment
import com.example.radio_en_linea_app.Controller.Terms.TermsActivity
import com.example.radio_en_linea_app.Service.PlayerService
import com.example.radio_en_linea_app.Utilities.ACCEPTED_TERMS_KEY
import com.example.radio_en_linea_app.Utilities.LocalStorage
import com.example.radio_en_linea_app.Utilities.USERNAME_KEY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 4: sign-up, returning user, terms and the main screen. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private val storage = LocalStorage(Host.app)

    private fun auth() = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

    /**
     * Pops the next intent the activity started, and gives null when it started none.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun signUp(name: String): AuthActivity {
        val auth = auth()
        auth.findViewById<EditText>(R.id.usernameInput).setText(name)
        auth.findViewById<Button>(R.id.acceptRegisterBtn).performClick()
        return auth
    }

    @Test
    fun aNameOfLettersIsStoredAndOpensTheTerms() {
        // Ñ, ü and capital accented vowels are letters too.
        for (name in listOf("José Pérez", "Íñigo Güemes")) {
            // Clears the name left by the previous pass, so the check below sees only this pass's
            // write.
            storage.setItem(USERNAME_KEY, "")
            val auth = signUp(name)
            assertEquals(name, storage.getItem(USERNAME_KEY))
            // A valid name leads to the terms screen.
            assertEquals(TermsActivity::class.java.name, started(auth))
        }
    }

    @Test
    fun aNameWithDigitsShowsTheErrorAndStays() {
        val auth = signUp("Ana2")
        assertEquals("Nombre solo puede contener letras", auth.findViewById<TextView>(R.id.errorAuth).text.toString())
        // The rejected name leaves the key reading "".
        assertEquals("", storage.getItem(USERNAME_KEY))
        assertNull(started(auth))
        // Nothing is started and the activity is not finishing, so the user stays on the sign-up
        // screen.
        assertFalse(auth.isFinishing)
    }

    @Test
    fun aReturningUserGoesWhereTheStoredKeysSay() {
        val newUser = auth()
        // With no keys stored, the sign-up screen stays open.
        assertNull(started(newUser))
        assertFalse(newUser.isFinishing)

        storage.setItem(USERNAME_KEY, "Ana")
        val nameOnly = auth()
        assertEquals(TermsActivity::class.java.name, started(nameOnly))
        // A name without accepted terms forwards to the terms screen and finishes.
        assertTrue(nameOnly.isFinishing)

        storage.setItem(ACCEPTED_TERMS_KEY, "true")
        val signedUp = auth()
        assertEquals(MainActivity::class.java.name, started(signedUp))
        // Finished, so back on the main screen leaves the app.
        assertTrue(signedUp.isFinishing)
    }

    @Test
    fun acceptingTheTermsStoresTheKeyAndOpensTheMainScreen() {
        // Builds the terms screen from the very intent that sign-up started.
        val terms = Robolectric.buildActivity(TermsActivity::class.java, shadowOf(signUp("Ana")).nextStartedActivity).setup().get()
        assertEquals(terms.getString(R.string.terms), terms.findViewById<TextView>(R.id.termsText).text.toString())
        terms.findViewById<Button>(R.id.acceptTermsBtn).performClick()

        assertEquals("true", storage.getItem(ACCEPTED_TERMS_KEY))
        assertEquals(MainActivity::class.java.name, started(terms))
        assertTrue(terms.isFinishing)
        // A later launch of the sign-up screen now goes straight to the main screen.
        assertEquals(MainActivity::class.java.name, started(auth()))
    }

    @Test
    fun theMainScreenShowsThePlayerAndItsChatButtonTurnsToTheChat() {
        Host.playerService()
        val main = Host.mainScreen("Ana")
        val player = main.get().supportFragmentManager.fragments.filterIsInstance<PlayerFragment>().single()
        // The player page binds PlayerService, and the flag turning true means that bind went
        // through.
        Host.waitFor { player.playerServiceBound }
        // Pops started services one by one until none is left. The player must have started
        // PlayerService besides binding it.
        val startedServices = generateSequence { shadowOf(Host.app).nextStartedService }.map { it.component!!.className }
        assertTrue(PlayerService::class.java.name in startedServices)

        // The pager resumes only the page on screen.
        val chat = main.get().supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        // The pager opens on the player page, and only that page is resumed.
        assertEquals(0, main.get().findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertTrue(player.isResumed && !chat.isResumed)
        main.get().findViewById<Button>(R.id.goChatButton).performClick()
        // After the click, the resumed page swaps to the chat.
        Host.waitFor { chat.isResumed && !player.isResumed }
        main.destroy()
    }
}
