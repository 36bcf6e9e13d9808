package com.example.radio_en_linea_app.Controller.Auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.radio_en_linea_app.Controller.Main.MainActivity
import com.example.radio_en_linea_app.Controller.Terms.TermsActivity
import com.example.radio_en_linea_app.R
import com.example.radio_en_linea_app.Utilities.ACCEPTED_TERMS_KEY
import com.example.radio_en_linea_app.Utilities.LocalStorage
import com.example.radio_en_linea_app.Utilities.USERNAME_KEY

class AuthActivity : AppCompatActivity() {

    lateinit var localStorage: LocalStorage
    lateinit var usernameInput: EditText
    lateinit var acceptRegisterBtn: Button
    lateinit var errorAuthText: TextView
    var username = ""
    var acceptedTerms = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        // Local Storage Init
        localStorage = LocalStorage(applicationContext)
    }

    override fun onStart() {
        super.onStart()

        // Load local storage variables
        username = localStorage.getItem(USERNAME_KEY)
        acceptedTerms = localStorage.getItem(ACCEPTED_TERMS_KEY)

        // Runs on every start, so a returning user with a stored name and accepted terms skips
        // this screen; a name alone goes to the terms screen.
        if (checkUsername() && checkAcceptedTerms()) {
            // Both auth variables done, then redirect user to main
            redirectMain()

        } else if (checkUsername()) {
            // Without a stored name neither branch runs and the entry form below stays on screen.
            redirectTerms()
        }

        // Views are looked up after the redirects, so they are also wired when a redirect has
        // already been started.
        acceptRegisterBtn = findViewById(R.id.acceptRegisterBtn)
        errorAuthText = findViewById(R.id.errorAuth)
        usernameInput = findViewById(R.id.usernameInput)
        // Set username accept handler
        acceptRegisterBtn.setOnClickListener( object: View.OnClickListener {
            override fun onClick(view: View?) {
                handleAccept()
            }
        } )

    }

    fun handleAccept() {
        // Set username in the variable
        username = usernameInput.text.toString()
        // Validate before executing logic
        if (validateUsername() == false) {
            return
        }
        localStorage.setItem(USERNAME_KEY, username)
        Log.d("KatKiriKatKat", "Setting username $username")
        redirectTerms()
    }

    fun validateUsername(): Boolean {
        var error = findViewById<TextView>(R.id.errorAuth)
        // Validate username with regex pattern
        if (!Regex("^[A-Za-z \u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da\u00f1\u00d1\u00fc\u00dc]+$").matches(username)) {
            error.text = "Nombre solo puede contener letras"
            return false
        }

        return true

    }

    fun redirectTerms() {
        // Redirect to Terms Activity
        val termsActivity = Intent(this, TermsActivity::class.java)
        startActivity(termsActivity)
        finish()
    }

    fun redirectMain() {
        // Redirect to Main Activity
        val mainActivity = Intent(this, MainActivity::class.java)
        // Like redirectTerms, this finishes, so back from the main screen leaves the app instead
        // of returning here, whose onStart would open the main screen again.
        startActivity(mainActivity)
        finish()
    }

    fun checkUsername(): Boolean {
        // The null check can never be true for this String field; only the empty string means not
        // set.
        return username != "" && username != null
    }

    fun checkAcceptedTerms(): Boolean {
        return acceptedTerms != "" && acceptedTerms != null
    }


}
