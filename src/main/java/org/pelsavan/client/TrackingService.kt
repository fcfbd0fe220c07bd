/*
 * Keeps location tracking running as a foreground service. On creation it posts an ongoing
 * low-priority notification and moves to the foreground with the location type. If the "wakelock"
 * preference is on, it takes a partial wake lock, then starts TrackingController and
 * TecnicoAvisos. onDestroy stops both and releases the lock, and START_STICKY asks the system to
 * recreate the service after it is killed.
 */
package org.pelsavan.client

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.preference.PreferenceManager

/** Servicio en primer plano que mantiene vivo el rastreo mientras está activo. */
class TrackingService : Service() {

    private var controller: TrackingController? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // Null when the package has no launch intent; the notification is then built without a tap
        // action.
        val abrir = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val aviso = NotificationCompat.Builder(this, MainApplication.PRIMARY_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(tr("Compartiendo ubicación"))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(abrir)
            .build()
        val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // Service types exist only from Android Q; earlier versions get 0.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        try {
            ServiceCompat.startForeground(this, ID_AVISO, aviso, tipo)
        } catch (e: Exception) {
            // Sin permiso de ubicación Android 14+ no deja ponerlo en primer plano.
            Log.w(TAG, e)
            // Stops before the controller or avisos start, so controller stays null and onDestroy
            // skips it.
            stopSelf()
            return
        }
        // Off by default; the lock is taken only when the preference was switched on.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wakelock", false)) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:rastreo")
                .apply { acquire() }
        }
        controller = TrackingController(this).apply { start() }
        // Avisos del portal, llegadas, SOS pendiente y salud, mientras se rastrea.
        TecnicoAvisos.iniciar(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        controller?.stop()
        TecnicoAvisos.detener()
        // Released only if it was taken and is still held.
        wakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "TrackingService"
        private const val ID_AVISO = 1
    }
}
