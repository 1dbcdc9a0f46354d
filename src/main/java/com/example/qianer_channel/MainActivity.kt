/*
 * Runs the app's activity on an audio-service base, initializing the push plugin before base setup
 * and passing each launch or later intent to IntentHandler.
 */
package com.example.qianer_channel

import android.content.Intent
import android.os.Bundle
import com.example.ms_androidwx.IntentHandler
import com.example.ms_ali_push.MsPushPlugin
import com.ryanheise.audioservice.AudioServiceActivity

class MainActivity : AudioServiceActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        MsPushPlugin.init(application)
        super.onCreate(savedInstanceState)
        IntentHandler.handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Uses the new intent argument, because getIntent() still returns the launching one.
        IntentHandler.handleIntent(intent)
    }
}
