/*
 * Drives one whole tracking session through Robolectric shadows and prints what a user would see
 * at each step. run prepares permission and battery state and starts LocationService, then
 * alternates between moving the main looper's clock on by one period and simulating a GPS fix.
 * After each fix and after the stop tap, awaitUpload polls until the server holds one more report
 * and the table is empty, so the printed rows show what is still waiting. The order is fixed: the
 * stop action can only be taken from the notification that the start produced.
 */
package com.gardevo.dolphin

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import com.gardevo.dolphin.database.Database
import com.gardevo.dolphin.service.LocationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.TrackingServer
import java.time.Duration

/**
 * The app's start on this machine (README): Robolectric plays the device. It starts the stand-in
 * tracking server, starts LocationService as the app does, feeds one fix per period, taps "Detener",
 * turns GPS off and shuts the device down. Input: system properties id, frecuencia and fixes
 * ("lat,lon,speed,bearing;..."). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRun {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(getMainLooper())
    /**
     * Rows are read only to see whether anything is still waiting for upload.
     */
    private val dao = Database.getInstance(app).getDao()

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Port 0 lets the system pick a free port, and address.port reports the port it chose.
        val server = TrackingServer.start(0)
        // Points the upload base URL at the local server, before the service is built.
        System.setProperty("dolphin.baseUrl", "http://127.0.0.1:${server.address.port}/xservice/")
        val id = System.getProperty("id", "MAZ-1")
        // A value that is not an integer throws here, before anything has started.
        val frequency = System.getProperty("frecuencia", "30").toInt()
        // Each fix separated by ";" becomes a list of numbers, so the default gives [-2.1894,
        // -79.8891, 10.0, 90.0] and then a second list. The destructuring in the loop below needs
        // at least four numbers per fix and ignores any extras.
        val fixes = System.getProperty("fixes", "-2.1894,-79.8891,10,90;-2.1901,-79.8880,12.5,95")
            .split(";").map { fix -> fix.split(",").map { it.trim().toDouble() } }

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Sent as a sticky broadcast so that a later query for battery state still receives it.
        // The stored voltage and battery level come from these two values.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100))
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))

        val intent = Intent(app, LocationService::class.java).putExtra("id", id).putExtra("frecuencia", frequency)
        val controller = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
        // This is null when the service did not go to the foreground, for example without
        // permission, and the next line would then throw.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        println(">> Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} / " +
            "${notification.extras.getString(Notification.EXTRA_TEXT)} [${notification.actions.joinToString { it.title }}]")

        fixes.forEachIndexed { i, (latitude, longitude, speed, bearing) ->
            if (i > 0) looper.idleFor(Duration.ofSeconds(frequency.toLong()))
            println(">> Fix ${i + 1}: $latitude, $longitude, $speed m/s, $bearing°")
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
                it.latitude = latitude
                it.longitude = longitude
                it.speed = speed.toFloat()
                it.bearing = bearing.toFloat()
                it.time = System.currentTimeMillis()
                it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            awaitUpload()
        }
        println(">> Tap \"Detener\"")
        // The notification's only action is "Detener". Its saved intent goes back to the service
        // as a new start command with startId 2.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        // Stopping stores one more row, so this waits for that row's upload as well.
        awaitUpload()
        println(">> GPS off")
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Idling runs whatever the provider change posted to the main looper before the toast is
        // read.
        looper.idle()
        // Prints null when no toast has been shown.
        println(">> Toast: ${ShadowToast.getTextOfLatestToast()}")
        println(">> Shutdown")
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        looper.idle()
        println(">> Toast: ${ShadowToast.getTextOfLatestToast()}")
        server.stop(0)
    }

    /** Waits (at most three seconds) until the server has taken one more report and no row is left. */
    private fun awaitUpload() {
        // Counts the reports already taken, so that only a new one ends the wait.
        val before = TrackingServer.reports.size
        var rows = emptyList<Any>()
        // 60 rounds of 50 ms give about three seconds. On timeout the loop just ends and the last
        // rows are printed, and nothing fails.
        for (i in 1..60) {
            // The main looper is idled on each round so that callbacks posted by storing or
            // uploading can run.
            looper.idle()
            // Room rejects queries on the main thread by default, and the test runs on the main
            // thread, so the read goes to Dispatchers.IO.
            rows = runBlocking(Dispatchers.IO) { dao.getAll() }
            if (TrackingServer.reports.size > before && rows.isEmpty()) break
            Thread.sleep(50)
        }
        println(">> Rows stored: $rows")
    }
}
