package com.gardevo.dolphin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class ShutDownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("TAG", intent!!.action!!)

        // Accepts the standard shutdown broadcast and the quick-boot power-off action that some
        // devices send instead.
        if (intent.action == Intent.ACTION_SHUTDOWN || intent.action == "android.intent.action.QUICKBOOT_POWEROFF") {
            Log.d("TAG","APAGANDO DISPOSITIVO")
            Toast.makeText(context, "APAGANDO", Toast.LENGTH_SHORT).show();
        }
    }
}
