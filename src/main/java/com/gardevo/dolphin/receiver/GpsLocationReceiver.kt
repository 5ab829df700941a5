package com.gardevo.dolphin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class GpsLocationReceiver : BroadcastReceiver() {
    private val code = 1661511237
    private var state = 1
    private var logTag = "LocationDolphin"
    override fun onReceive(context: Context?, intent: Intent?) {

        // The intent and its action are forced non-null, so a broadcast without an action throws
        // here.
        Log.d("TAG", intent!!.action!!)
        // Shows a short toast each time the location providers change.
        if (intent.action == "android.location.PROVIDERS_CHANGED") {
            Toast.makeText(context, "in android.location.PROVIDERS_CHANGED", Toast.LENGTH_SHORT).show();
            Log.d("TAG", "RECIBIENDO GPS")
        }

    }
}
