/*
 * Inflates activity_terms and waits on its accept button. Nothing is stored and nothing opens
 * until that click.
 */
package com.example.radio_en_linea_app.Controller.Terms

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.example.radio_en_linea_app.Controller.Main.MainActivity
import com.example.radio_en_linea_app.R
import com.example.radio_en_linea_app.Utilities.ACCEPTED_TERMS_KEY
import com.example.radio_en_linea_app.Utilities.LocalStorage

/**
 * Shows the terms; accepting them stores the accepted-terms key and opens the main screen.
 */
class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        findViewById<Button>(R.id.acceptTermsBtn).setOnClickListener {
            // The value "true" under ACCEPTED_TERMS_KEY is what sends later launches of the
            // sign-up screen straight to the main screen, as SignUpTest checks.
            LocalStorage(applicationContext).setItem(ACCEPTED_TERMS_KEY, "true")
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing takes the terms screen off the back stack, so back from the main screen
            // does not return here.
            finish()
        }
    }
}
