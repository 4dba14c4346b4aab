/*
 * Shows the splash screen for 3000 ms, then starts MainActivity and finishes itself so Back does
 * not return here.
 */
package com.soldavex.lawer

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.soldavex.lawer.util.TimeUtil

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TimeUtil.delay(3000) {
            startActivity(Intent(applicationContext, MainActivity::class.java))
            finish()
        }
    }
}
