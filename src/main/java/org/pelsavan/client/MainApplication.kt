/*
 * Prepares the whole process at startup. Idioma gets the application context and Tema is applied
 * first, then HTTP keep-alive is set and a crash handler is installed. On a crash, the handler
 * writes a report file, marks the radio paused in preferences, then hands the crash to the earlier
 * handler.
 */
package org.pelsavan.client

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import java.io.File

open class MainApplication : MultiDexApplication() {

    companion object {
        const val PRIMARY_CHANNEL = "default"

        const val ARCHIVO_ERROR = "ultimo_error.txt"
    }

    override fun onCreate() {
        super.onCreate()
        // idioma y tema antes que nada.
        Idioma.iniciar(this)
        Tema.aplicar(this)
        // las conexiones HTTP se mantienen vivas hasta media hora.
        System.setProperty("http.keepAliveDuration", "1800000")

        // ante un fallo no capturado: guarda el error en disco, deja la radio pausada y
        // sigue con el manejador por defecto.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { hilo, ex ->
            try {
                // writeText replaces any earlier report, so the file holds only the latest crash.
                File(filesDir, ARCHIVO_ERROR).writeText(
                    "Sentinela PTT 0.18.1 · Android ${Build.VERSION.RELEASE} · " +
                        "${Build.MANUFACTURER} ${Build.MODEL}\n" +
                        "Hilo: ${hilo.name}\n${Log.getStackTraceString(ex)}",
                )
                // commit writes synchronously, so the paused flag is stored before the process
                // dies.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(RadioService.KEY_PAUSADA, true)
                    .commit()
            } catch (_: Throwable) {
                // se ignora; sigue el manejador por defecto.
            }
            // If no earlier handler existed, nothing runs after the report is saved.
            defaultHandler?.uncaughtException(hilo, ex)
        }

        // NotificationChannel exists only from API 26, so older versions skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerChannel()
        }
    }

    private fun registerChannel() {
        // IMPORTANCE_LOW lets these notifications show without sound.
        val channel = NotificationChannel(
            PRIMARY_CHANNEL,
            getString(R.string.channel_default),
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.lightColor = Color.GREEN
        channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        val notificationManager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        notificationManager.createNotificationChannel(channel)
    }

    open fun handleRatingFlow(activity: Activity) {
    }

}
