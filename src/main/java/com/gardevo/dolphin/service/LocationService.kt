package com.gardevo.dolphin.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.gardevo.dolphin.R
import com.gardevo.dolphin.database.Database
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import api.PositionApi
import dao.Dao
import entity.PositionEntity
import request.PositionRequest
import helper.LocationHelper
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Foreground service that takes fixes on a repeating handler timer and stores each one in Room.
 * When a network is up it uploads every stored row, deleting a row only when the reply contains
 * "OK".
 */
class LocationService : Service() {
    private val tag = "LocationService"
    private val notificationId = 1661511237
    private var channelId = "LocationDolphin"
    private var channelName = "NotificationLocationService"
    private var importance = NotificationManager.IMPORTANCE_MIN
    /**
     * Placeholder only; startForegroundNotification replaces it with a channel-aware builder
     * before building.
     */
    private var notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this)
    private var stopAction = "STOP"
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    private var deviceId: String = ""
    private var country: String = "EC"
    private var handler: Handler = Handler(Looper.getMainLooper())
    private var locationRunnable: Runnable? = null
    /**
     * Seconds between periodic fixes, overwritten by the "frecuencia" extra in onStartCommand.
     */
    private var frequency: Long = 30
    private val database: Dao by lazy {
        Database.getInstance(this).getDao()
    }
    private val locationHelper = LocationHelper()
    /** Lets one upload at a time read and send the stored rows, so no row is sent twice at once. */
    private val uploadMutex = Mutex()
    private var stopped = false


    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    private fun buildRetrofit(): Retrofit {
        val retrofit: Retrofit.Builder

        if (country == "EC") {
            Log.d(tag, "Ecuador")
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("dolphin.baseUrl", "https://px-gw.tracking.example/xservice/"))
                .addConverterFactory(GsonConverterFactory.create())
        } else {
            Log.d(tag, "Peru")
            retrofit = Retrofit.Builder()
                .baseUrl("https://px-gw-pe.tracking.example/xservice/")
        }

        return retrofit
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        Log.d(tag, "SERVICIO CREADO")
    }

    override fun onDestroy() {
        Log.d(tag, "DESTROY")
        super.onDestroy()
        // After a STOP request stopTracking has already run (its stopSelf brought us here), so
        // this call does nothing; any other stop takes its event-2 fix here.
        stopTracking()
    }

    @SuppressLint("MissingPermission")
    fun fetchLocation(eventCode: Int, sourceCode: Int) {
        Log.d(tag, "Obteniendo ubicacion")

        // With no cancellation token, the task yields null when no current fix can be computed.
        fusedLocationClient.getCurrentLocation(this.priority, null)
            .addOnSuccessListener { location: Location? ->
                if (location != null) {
                    Log.d(tag, "No nula")
                    processLocation(location, eventCode, sourceCode)
                } else {
                    Log.d(tag, "Nula")
                    // Create the location request to start receiving updates
                    val locationRequest = LocationRequest.create().apply {
                        interval = TimeUnit.SECONDS.toMillis(5)
                        fastestInterval = TimeUnit.SECONDS.toMillis(2)
                        priority = this@LocationService.priority
                    }

                    // Create the location callback to receive the location updates
                    val locationCallback: LocationCallback = object : LocationCallback() {
                        override fun onLocationResult(locationResult: LocationResult) {
                            for (location in locationResult.locations) {
                                if (location != null) {
                                    Log.d(tag, "No nula segundo ")
                                    processLocation(location, eventCode, sourceCode)
                                }
                            }
                            // One fix answers the request; the updates end here.
                            fusedLocationClient.removeLocationUpdates(this)
                        }
                    }

                    // Register the location callback to start receiving location updates
                    fusedLocationClient.requestLocationUpdates(
                        locationRequest,
                        locationCallback,
                        null
                    )
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener(
                            { location: Location? ->
                                if (location != null) {
                                    Log.d(tag, "No nula tercera")
                                    processLocation(location, eventCode, sourceCode)
                                }
                            }
                        )
                        .addOnFailureListener { exception: Exception ->
                            Log.d(tag, "Error location: $exception")
                        }
                }
            }.addOnFailureListener { e->
                Log.d(
                    tag,
                    "Oops location failed with exception: $e"
                )
            }
    }

    /**
     * True when the active network has a Wi-Fi, cellular, Ethernet or Bluetooth transport. This
     * checks the transport only, not whether the server is reachable.
     */
    private fun isConnected(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network =
                connectivityManager.activeNetwork ?: return false
            val activeNetwork =
                connectivityManager.getNetworkCapabilities(network)
                    ?: return false
            return activeNetwork.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI
            ) ||
                    activeNetwork.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) ||
                    activeNetwork.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET
                    ) ||
                    activeNetwork.hasTransport(
                        NetworkCapabilities.TRANSPORT_BLUETOOTH
                    )
        } else {
            // Before API 23 only the legacy NetworkInfo state is available.
            val activeNetworkInfo =
                connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }
    }



    private fun processLocation(loc: Location, eventCode: Int, sourceCode: Int) {
        Log.d(tag, "Procesando ubicacion")
        var dateUtc: String
        // Both branches produce the same "yyyyMMdd HH:mm:ss" UTC text: an eight-digit date, a
        // space, and 24-hour time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val utcDateTime = LocalDateTime.now(ZoneOffset.UTC)
            val formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss")

            dateUtc = utcDateTime.format(formatter)
        } else {
            val date = Date()
            val sdf = SimpleDateFormat("yyyyMMdd HH:mm:ss")
            val utc = TimeZone.getTimeZone("UTC")
            // SimpleDateFormat otherwise formats in the device's zone.
            sdf.timeZone = utc

            dateUtc = sdf.format(date)
            Log.d(tag, dateUtc)

        }

        val adc = getBatteryVoltage()
        val battery = getBatteryLevel()
        // Example: 10 m/s × 2.2369362921 ≈ 22.37 mph.
        val speed = loc.speed * 2.2369362921 // Trasform mts/seg to Mph
        // Bearing is a float in [0, 360) and is truncated, so 359.9 becomes 359.
        val direction = loc.bearing.toInt()

        // positionFix is always 1 and analogInput always 0.0 in records built here.
        val positionEntity = PositionEntity(
            date = dateUtc, deviceId = deviceId, eventCode = eventCode, latitude = loc.latitude,
            longitude = loc.longitude, positionFix = 1, sourceCode = sourceCode, speed = speed,
            direction = direction, altitude = loc.altitude, analogInput = 0.0, voltage = adc,
            batteryLevel = battery
        )
        sendData(positionEntity)
    }

    fun getBatteryLevel(): Int {
        val bm: BatteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager

        // Remaining charge as a percentage.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    fun getBatteryVoltage(): Double {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver returns the sticky battery intent without registering anything.
        val intent = this.registerReceiver(null, intentFilter)
        // EXTRA_VOLTAGE is in millivolts and is passed on unconverted, so 4200 becomes 4200.0.
        val adcVoltage = intent!!.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        return adcVoltage.toDouble()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // Any intent with extras, including STOP, must carry a String "id" and an Int
                // "frecuencia"; otherwise the cast throws.
                deviceId = bundle["id"] as String
                frequency = (bundle["frecuencia"] as Int).toLong()
            }

            if (intent.action != null) {
                if (stopAction == intent.action) {
                    stopTracking()
                }
            } else {

                Log.d(tag, "Iniciando")
                val gpsState = locationHelper.isGpsActive(this@LocationService)

                if (gpsState) {
                        val hasPermission =
                            locationHelper.hasPermissions(this@LocationService)
                        if (hasPermission) {

                            // The service must be in the foreground before location work starts.
                            startForegroundNotification()

                            //Envio de ubicación puntual si encendio tracking
                    fetchLocation(1,1)

                    // The runnable reposts itself only while GPS is on. Once GPS is off the chain
                    // ends until another start command arrives, which replaces any running chain.
                    locationRunnable?.let { handler.removeCallbacks(it) }
                    locationRunnable = object : Runnable {
                        override fun run() {
                                try {
                                    val positionGpsActive =
                                        locationHelper.isGpsActive(this@LocationService)
                                    if (positionGpsActive ) {
                                        Log.d(tag, "GPS activo")
                                            fetchLocation(7, 1)
                                            // Ejecuta este método nuevamente después de la frecuencia configurada
                                            handler.postDelayed(
                                                this,
                                                TimeUnit.SECONDS.toMillis(frequency)
                                            )
                                    } else {
                                        Log.d(tag, "GPS Inactivo Runnable")
                                    }
                                } catch (e: Exception) {
                                    Log.d(tag, "Error ${e.message}" )
                                }
                        }
                    }
                    // Inicia el Runnable por primera vez
                    handler.postDelayed(
                        locationRunnable!!, TimeUnit.SECONDS.toMillis(
                            frequency
                        )
                    )

                } else {
                    Log.d(tag, "Permisos quitados")

                }

            }else{
                    Log.d(tag, "GPS Inactivo Service")
            }
        }
        } else {
            Log.d(tag, "NULO INTENT")

        }
        // The default return restarts the service after it is killed, delivering a null intent,
        // which lands in the branch above.
        return super.onStartCommand(intent, flags, startId)
    }

    fun stopTracking() {
        if (stopped) return
        stopped = true
        // This only issues the event-2 request; its location arrives asynchronously, after the
        // steps below.
        CoroutineScope(Dispatchers.IO).launch {
            fetchLocation(2,0)
        }
        // Clearing all callbacks ends the periodic runnable chain.
        handler.removeCallbacksAndMessages(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the notification.
            stopForeground(
                true
            )
        } else {
            stopService(Intent(this, LocationService::class.java))
        }
        this.stopSelf()
        Log.d(tag, "DETENIDO")
    }


    fun startForegroundNotification() {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(tag, "BUILD VERSION 26")

            // Creating a channel that already exists is allowed, but does not change its
            // importance.
            val notificationChannel =
                NotificationChannel(channelId, channelName, importance)
            notificationManager.createNotificationChannel(notificationChannel)
        } else {
            Log.d(
                tag,
                "BUILD SDK " + Build.VERSION.SDK_INT
            )
        }

        val intentStop = Intent(this, LocationService::class.java)

        intentStop.action = stopAction

        var flag = PendingIntent.FLAG_UPDATE_CURRENT
        // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents on newer releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flag = flag or PendingIntent.FLAG_IMMUTABLE

        val pendingIntentStop =
            PendingIntent.getService(this, 0, intentStop, flag)

        notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Dolphin MAZ")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentText("Seguimiento y Control")
            .setChannelId(channelId)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(
                R.drawable.stop_circle,
                "Detener",
                pendingIntentStop
            )

        val notification = notificationBuilder.build()

        startForeground(notificationId, notification)
    }

    /**
     * The fix is inserted before any upload so that it survives being offline. Rows whose send
     * throws or is not acknowledged stay stored for the next call.
     */
    private fun sendData(data: PositionEntity) {
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on the IO dispatcher because Room rejects main-thread queries by default.
            database.insert(data)

            if (isConnected()) uploadMutex.withLock {
                val positions = database.getAll()

                if (positions != null && positions.isNotEmpty()) {
                    positions.forEach { position ->
                        val positionRequest = PositionRequest(position)

                        Log.d(tag, Gson().toJson(positionRequest))

                        try {
                            // A new Retrofit client is built for every row.
                            val api = buildRetrofit().create(PositionApi::class.java)
                            val response = api.sendPosition(
                                "PositionReportPX",
                                positionRequest
                            )
                            Log.e("Dolphin MAZ", "Enviado")
                            // body() is null for non-2xx responses, so those rows are kept.
                            val body = response.body()

                            if (body != null) {
                                Log.d(tag, body)
                                if (body.contains("OK")) {
                                    Log.e("Dolphin MAZ", "Enviado y borrado ID ${position.id}")
                                    database.delete(position)
                                } else {
                                    Log.e("Dolphin MAZ", "Enviado y No borrado")
                                }
                            }else{
                                Log.d(tag, "RESPONSE VACIO")
                            }
                        } catch (e: Exception) {
                            Log.d(tag, "EXCEPTION ${e.message}")
                        }
                    }
                }
            }
        }
    }

}
