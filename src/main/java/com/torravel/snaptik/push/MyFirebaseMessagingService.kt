/*
 * Writes each new Firebase Cloud Messaging registration token to the debug log and handles nothing
 * else.
 */
package com.torravel.snaptik.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d("onNewToken", token)
    }
}
