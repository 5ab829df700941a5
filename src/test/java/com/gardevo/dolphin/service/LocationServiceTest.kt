/*
 * Tests LocationService against the local TrackingServer and the Room table it writes to. The
 * companion starts one server for the whole class, and setUp resets the shared state every test
 * relies on: permission, battery, a network that is down, the server's report list and every
 * stored row. Helpers start the service with an id, simulate one fix, and poll the table through
 * awaitRows, because storing and uploading finish off the test thread. The server and the database
 * outlive each test, so a service from an earlier test may still write or upload while a later one
 * runs.
 */
package com.gardevo.dolphin.service

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import com.gardevo.dolphin.database.Database
import entity.PositionEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import server.TrackingServer
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Started once for the class on a free port. The base URL is set before any service is
            // built.
            val server = TrackingServer.start(0)
            System.setProperty("dolphin.baseUrl", "http://127.0.0.1:${server.address.port}/xservice/")
        }
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200))
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        // The network starts down, so nothing is uploaded unless a test raises it, and stored rows
        // stay in place to be checked.
        setNetwork(false)
        TrackingServer.reports.clear()
        // Clearing every row lets each test count from zero. The deletes run on Dispatchers.IO
        // because Room rejects main-thread queries.
        runBlocking(Dispatchers.IO) { dao().getAll().forEach { dao().delete(it) } }
    }

    private fun dao() = Database.getInstance(app).getDao()

    private fun setNetwork(up: Boolean) =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(up)

    private fun start(id: String = "MAZ-1"): ServiceController<LocationService> {
        // A frecuencia of 30 matches the 30-second idleFor steps that the tests use to reach the
        // next period.
        val intent = Intent(app, LocationService::class.java).putExtra("id", id).putExtra("frecuencia", 30)
        return Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
    }

    private fun fix() {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -2.1894
            longitude = -79.8891
            speed = 10f
            // A bearing of 359.9 is stored as direction 359, and a speed of 10 is stored as 22.37,
            // as fixIsStoredWithItsValuesAndKeptWithoutNetwork asserts.
            bearing = 359.9f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Idling delivers the simulated fix to the service's callback on the main looper.
        shadowOf(getMainLooper()).idle()
    }

    /** Idles the main looper until the stored rows satisfy [done], for at most five seconds. */
    private fun awaitRows(done: (List<PositionEntity>) -> Boolean): List<PositionEntity> {
        var rows = emptyList<PositionEntity>()
        // 100 rounds of 50 ms give about five seconds. The last rows read are returned even if
        // done never held, so the assertion that follows shows what was actually stored.
        for (i in 1..100) {
            shadowOf(getMainLooper()).idle()
            rows = runBlocking(Dispatchers.IO) { dao().getAll() }
            if (done(rows)) break
            Thread.sleep(50)
        }
        return rows
    }

    @Test
    fun startGoesForegroundAndTakesAFixThenOneEachPeriod() {
        val service = start().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Dolphin MAZ", notification.extras.getString("android.title"))
        assertEquals("Seguimiento y Control", notification.extras.getString("android.text"))
        assertEquals("Detener", notification.actions.single().title)
        fix()
        // The first fix after the start is stored with event code 1.
        assertEquals(listOf(1), awaitRows { it.isNotEmpty() }.map { it.eventCode })

        // Moving the clock on by one period makes the next fix count as a periodic report, stored
        // with event code 7.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30))
        fix()
        assertEquals(listOf(1, 7), awaitRows { it.size == 2 }.map { it.eventCode })
    }

    @Test
    fun fixIsStoredWithItsValuesAndKeptWithoutNetwork() {
        start("MAZ-2")
        fix()
        val row = awaitRows { it.isNotEmpty() }.single()
        assertEquals("MAZ-2", row.deviceId)
        assertEquals(1, row.eventCode)
        assertEquals(1, row.sourceCode)
        assertEquals(22.37, row.speed, 0.01)
        assertEquals(359, row.direction)
        assertEquals(4200.0, row.voltage, 0.0)
        assertEquals(87, row.batteryLevel)
        // The date must match the "yyyyMMdd HH:mm:ss" shape that TrackingServer also requires.
        assertTrue(row.date, row.date.matches(Regex("""\d{8} \d{2}:\d{2}:\d{2}""")))
        // With the network down nothing reaches the server, and the row stays.
        assertTrue(TrackingServer.reports.isEmpty())
    }

    @Test
    fun threadsAskingAtOnceShareOneDatabase() {
        // The private static instance is cleared by reflection, so each of the 20 rounds races
        // getInstance from scratch. set(null, null) works only because the field is static.
        val instance = Database::class.java.getDeclaredField("instance").apply { isAccessible = true }
        repeat(20) {
            instance.set(null, null)
            val go = CountDownLatch(1)
            val instances = ConcurrentHashMap.newKeySet<Database>()
            (1..8).map { thread { go.await(); instances.add(Database.getInstance(app)) } }.also { go.countDown() }.forEach { it.join() }
            assertEquals(1, instances.size)
        }
    }

    @Test
    fun uploadDeletesOnlyRowsTheServerAcknowledges() {
        setNetwork(true)
        // A blank id makes the server reject the report, so the row is uploaded but kept, which
        // the service logs as "Enviado y No borrado".
        start("")
        fix()
        val rejected =
            awaitRows { ShadowLog.getLogsForTag("Dolphin MAZ").any { it.msg == "Enviado y No borrado" } }.single()

        // No fix is simulated for MAZ-3, so its report can only carry the fix already given, and
        // the latitude check below relies on that.
        start("MAZ-3")
        // An earlier test's service may still be uploading its own rows, so only MAZ-3's reports count.
        val fromMaz3 = { report: String -> report.contains("\"deviceId\":\"MAZ-3\"") }
        val rows = awaitRows { it.size == 1 && TrackingServer.reports.any(fromMaz3) }
        // The accepted MAZ-3 row is deleted, while the rejected row is still stored.
        assertEquals(listOf(rejected), rows)
        // single also proves that exactly one MAZ-3 report was accepted.
        val report = TrackingServer.reports.single(fromMaz3)
        assertTrue(report, report.contains("\"latitude\":-2.1894"))
    }

    @Test
    fun stopActionStoresEventTwoAndEndsTracking() {
        val controller = start()
        val stop = shadowOf(shadowOf(controller.get()).lastForegroundNotification.actions.single().actionIntent)
        controller.withIntent(stop.savedIntent).startCommand(0, 2)
        // Stopping takes the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped)

        // No fix in time: the current location comes back null, and a late fix is taken once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30))
        fix()
        // The rows are sorted so the check does not depend on which of the two was written first.
        val rows = awaitRows { it.size == 2 }.sortedBy { it.eventCode }
        // The pairs are event code to source code: the late fix gives (1, 1), and the stop gives
        // (2, 0).
        assertEquals(listOf(1 to 1, 2 to 0), rows.map { it.eventCode to it.sourceCode })
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60))
        // After another 60 seconds, no GPS update request is left, so no further periodic reports
        // can come.
        assertTrue(shadowOf(locationManager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun nothingStartsWithoutIntentGpsOrPermission() {
        val restarted = Robolectric.buildService(LocationService::class.java).create().get()
        // A null intent is what the system passes when it restarts a sticky service, and it must
        // not start tracking.
        restarted.onStartCommand(null, 0, 1)
        assertNull(shadowOf(restarted).lastForegroundNotification)
        // Each condition on its own, GPS turned off and then permission denied, must keep the
        // service out of the foreground.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertNull(shadowOf(start().get()).lastForegroundNotification)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(shadowOf(start().get()).lastForegroundNotification)

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(shadowOf(locationManager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        // A done that always holds reads the table once, and the table must still be empty.
        assertTrue(awaitRows { true }.isEmpty())
    }
}
