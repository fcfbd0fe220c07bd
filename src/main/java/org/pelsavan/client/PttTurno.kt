package org.pelsavan.client

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Html
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.util.Locale
import se.lublin.humla.model.IMessage

/**
 * Modo PTT: turno, estado y posición del usuario, codificados en una línea
 * "sptt1|estado|lat|lon|precision|t", y avisos de SOS entre compañeros.
 */
object PttTurno {
    private const val TAG = "PttTurno"
    /**
     * leer() rejects any line whose first field differs, so changing this makes older lines
     * unreadable.
     */
    const val PREFIJO = "sptt1"
    private const val CANAL_SOS = "sos"
    private const val NOTIF_SOS = 7301

    /** Extra del Intent que abre la app desde la notificación, con el texto del SOS. */
    const val EXTRA_SOS = "ptt_sos"

    /** Oyente de avisos de SOS. Parámetros: (texto legible, urgente). */
    var oyenteSos: ((String, Boolean) -> Unit)? = null

    // Valores de estado guardados en el comentario (no cambiar).
    const val FUERA       = "fuera"
    const val DISPONIBLE  = "disponible"
    const val ATENDIENDO  = "atendiendo"
    const val EN_CAMINO   = "en_camino"
    const val SOS         = "sos"

    /** Estados que cada quien puede elegir uno a la vez (en turno). */
    val ELEGIBLES = listOf(DISPONIBLE, EN_CAMINO, ATENDIENDO)

    /** Etiqueta visible de cada estado. */
    fun etiqueta(e: String?) = when (e) {
        DISPONIBLE -> tr("🟢 Disponible")
        ATENDIENDO -> tr("🛠 Atendiendo")
        EN_CAMINO  -> tr("🚗 En camino")
        SOS        -> "🆘 SOS"
        FUERA      -> tr("⚪ Fuera de turno")
        else       -> tr("⚪ Sin estado")
    }

    // ── Comentario del usuario como datos ──────────────────────────────────
    class Info(
        val estado: String,
        val lat: Double?,
        val lon: Double?,
        val precision: Int?,
        val hora: Long?,
    )

    /**
     * Interpreta un comentario de usuario. Devuelve null si no es una línea del
     * PTT.
     */
    fun leer(comentario: String?): Info? {
        /**
         * A null comment becomes an empty string, which gives a single field, so leer() returns
         * null. For example, "sptt1|en_camino" gives two fields.
         */
        val p = (comentario ?: "").trim().split('|')
        if (p.size < 2 || p[0] != PREFIJO) return null
        /**
         * The state is taken as it stands, without checking. Missing or unparsable fields become
         * null instead of failing, and fields after the sixth are ignored.
         */
        return Info(p[1], p.getOrNull(2)?.toDoubleOrNull(), p.getOrNull(3)?.toDoubleOrNull(),
            p.getOrNull(4)?.toIntOrNull(), p.getOrNull(5)?.toLongOrNull())
    }

    private fun prefs(c: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(c)
    fun enTurno(c: Context) = prefs(c).getBoolean(KEY_TURNO, false)
    /**
     * Outside the turno this always returns FUERA, whatever state is stored. A missing stored
     * state reads as DISPONIBLE.
     */
    fun estado(c: Context) = if (!enTurno(c)) FUERA else (prefs(c).getString(KEY_ESTADO, DISPONIBLE) ?: DISPONIBLE)

    // ── Permisos de ubicación ──────────────────────────────────────────────
    fun permisoUbicacion(c: Context): Boolean =
        ubicacionPrecisa(c) ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** ¿Tiene permiso de ubicación precisa (GPS)? */
    fun ubicacionPrecisa(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // ── Turno ──────────────────────────────────────────────────────────────
    fun iniciarTurno(c: Context) {
        // Each new turno starts at DISPONIBLE, so an earlier SOS is not carried over.
        prefs(c).edit().putBoolean(KEY_TURNO, true).putString(KEY_ESTADO, DISPONIBLE).apply()
        RadioService.instancia?.turnoCambio()
    }
    fun terminarTurno(c: Context) {
        // The stored state is reset too, so the next turno also starts at DISPONIBLE.
        prefs(c).edit().putBoolean(KEY_TURNO, false).putString(KEY_ESTADO, DISPONIBLE).apply()
        RadioService.instancia?.turnoCambio()
    }
    /** Cambia el estado (entra en turno si no lo estaba). Al salir de SOS avisa
     *  a todos que ya está bien. */
    fun ponerEstado(c: Context, e: String) {
        // The turno is switched on first so estado() returns the stored state and not FUERA.
        if (!enTurno(c)) prefs(c).edit().putBoolean(KEY_TURNO, true).apply()
        // This must be read before the new state is written, or the end of an SOS could not be
        // detected.
        val anterior = estado(c)
        prefs(c).edit().putString(KEY_ESTADO, e).apply()
        // Without the service the new state is still saved, but nothing is sent.
        val s = RadioService.instancia ?: return
        if (anterior == SOS && e != SOS)
            // This starts with SOS_FIN so receivers' mensaje() clears their SOS notification.
            s.mensajeATodos("✅ SOS terminado — ${s.miNombre()} está bien.")
        s.turnoCambio()
    }
    /** SOS: un toque — marca estado + manda aviso con posición a todos. */
    fun sos(c: Context) {
        // The state is saved before the service check, so SOS is kept even if nothing can be sent.
        prefs(c).edit().putBoolean(KEY_TURNO, true).putString(KEY_ESTADO, SOS).apply()
        val s = RadioService.instancia ?: return
        s.turnoCambio()
        val u = GPS.ultima
        // Locale.US keeps a point as the decimal separator. For example, 40.4168,-3.7038 gives
        // "q=40.41680,-3.70380". Without a position the suffix is empty.
        val posTxt = u?.let { String.format(Locale.US, " — https://maps.google.com/?q=%.5f,%.5f", it.latitude, it.longitude) } ?: ""
        // This starts with SOS_MARCA, which makes receivers raise the alarm.
        s.mensajeATodos("🆘 SOS de ${s.miNombre()}$posTxt")
    }

    /** Línea PTT con estado y posición. Fuera de turno, solo "sptt1|fuera";
        sin posición, solo prefijo y estado. */
    fun comentario(c: Context): String {
        val e = estado(c)
        if (e == FUERA) return "$PREFIJO|$FUERA"
        val u = GPS.ultima ?: return "$PREFIJO|$e"
        // Locale.US keeps '.' decimals so leer() can parse them. Accuracy is truncated to whole
        // metres (12.7 becomes 12), and the time goes from ms to seconds.
        return String.format(Locale.US, "%s|%s|%.5f|%.5f|%d|%d",
            PREFIJO, e, u.latitude, u.longitude, u.accuracy.toInt(), u.time / 1000)
    }

    /**
     * Un mensaje de chat recibido: si es un SOS de un compañero (no propio),
     * alarma fuerte (vibración larga + tono de emergencia) y notificación; si es
     * el fin de un SOS, quita esa notificación y avisa.
     */
    fun mensaje(c: Context, m: IMessage, propia: Int) {
        // Own messages are skipped so the sender never alarms themselves.
        if (m.actor == propia) return
        // The prefix checks run on plain text, after any HTML in the message is removed.
        val texto = Html.fromHtml(m.message ?: "", Html.FROM_HTML_MODE_LEGACY).toString().trim()
        if (texto.startsWith(SOS_MARCA)) alarma(c, texto)
        else if (texto.startsWith(SOS_FIN)) {
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(NOTIF_SOS)
            avisar(c, texto, false)
        }
    }

    /** Alarma fuerte de SOS: vibración, tono y notificación. */
    private fun alarma(c: Context, texto: String) {
        // The try blocks are separate, so a vibration failure still lets the tone and notification
        // go out.
        try {
            val vib = c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Three 600 ms pulses with 300 ms gaps, then 1200 ms: 3900 ms in all. A repeat of -1
            // plays it once.
            val patron = longArrayOf(0, 600, 300, 600, 300, 600, 300, 1200)
            vib.vibrate(VibrationEffect.createWaveform(patron, -1))
        } catch (e: Exception) { Log.w(TAG, e) }
        try {
            // STREAM_ALARM: suena aunque el teléfono esté en silencio.
            val t = ToneGenerator(AudioManager.STREAM_ALARM, 100)
            t.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 4000)
            // The release comes 500 ms after the 4000 ms tone, so it never cuts the tone short.
            Handler(Looper.getMainLooper()).postDelayed({ t.release() }, 4500)
        } catch (e: Exception) { Log.w(TAG, e) }
        avisar(c, texto, true)
    }

    private fun avisar(c: Context, texto: String, danger: Boolean) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. The channel is created once, and later calls leave
        // its settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CANAL_SOS) == null) {
            val ch = NotificationChannel(CANAL_SOS, tr("SOS de tu equipo"), NotificationManager.IMPORTANCE_HIGH)
            ch.enableVibration(true)
            ch.description = tr("Cuando un compañero aprieta SOS")
            nm.createNotificationChannel(ch)
        }
        // Al tocar, abre la app con el texto del SOS en el Intent.
        val abrir = c.packageManager.getLaunchIntentForPackage(c.packageName)
            ?.apply { putExtra(EXTRA_SOS, texto) }
        val pi = abrir?.let {
            // The fixed request code plus FLAG_UPDATE_CURRENT reuse one PendingIntent, so its
            // extra always holds the latest text.
            PendingIntent.getActivity(c, NOTIF_SOS, it,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        }
        val n = NotificationCompat.Builder(c, CANAL_SOS)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(tr(if (danger) "🆘 SOS en tu equipo" else "SOS terminado"))
            .setContentText(tr(texto))
            .setStyle(NotificationCompat.BigTextStyle().bigText(tr(texto)))
            .setPriority(if (danger) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The single id means a newer SOS notification replaces the previous one. A
        // SecurityException is logged, and the listener still runs.
        try { nm.notify(NOTIF_SOS, n) } catch (e: SecurityException) { Log.w(TAG, e) }
        oyenteSos?.invoke(texto, danger)
    }

    /**
     * Ubicación: pide actualizaciones cada INTERVALO_MS y arranca con la última
     * posición guardada.
     */
    object GPS : LocationListener {
        var ultima: Location? = null
            private set
        var alMoverse: (() -> Unit)? = null
        private var activo = false
        private var ultimoEnvio = 0L
        private var ultimaEnviada: Location? = null

        @SuppressLint("MissingPermission")
        fun encender(c: Context) {
            // Repeated calls do nothing while active. Without any location permission nothing
            // starts.
            if (activo || !PttTurno.permisoUbicacion(c)) return
            val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Con ubicación precisa se usa también el GPS; si no, solo la red.
            val proveedores = (if (PttTurno.ubicacionPrecisa(c)) listOf(LocationManager.GPS_PROVIDER) else emptyList()) +
                LocationManager.NETWORK_PROVIDER
            for (p in proveedores) {
                try {
                    // Primero la última guardada (la más reciente), para tener
                    // posición al instante.
                    if (p in lm.allProviders) {
                        // Across providers, the newest last-known fix is kept.
                        lm.getLastKnownLocation(p)?.let { if (ultima == null || it.time > ultima!!.time) ultima = it }
                        // activo becomes true if at least one provider registers. A distance of 0
                        // makes updates depend only on time, delivered on the main thread.
                        lm.requestLocationUpdates(p, INTERVALO_MS, DISTANCIA_PEDIR_M, this, Looper.getMainLooper()); activo = true
                    }
                } catch (e: RuntimeException) { Log.w(TAG, "Sin ubicación por $p", e) }
            }
            // Listeners get one notice at start if a position is already known.
            if (activo && ultima != null) alMoverse?.invoke()
        }
        fun apagar(c: Context) {
            // removeUpdates drops every provider registered with this listener.
            if (!activo) return
            (c.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
            activo = false
        }

        /**
         * ¿Toca mandar la posición? Sí si se fuerza; si no, hace falta una
         * posición y que se haya movido al menos DISTANCIA_M (o no haya envío
         * previo) con MIN_ENVIO_MS desde el último envío, o que hayan pasado
         * MAX_SILENCIO_MS.
         */
        fun toca(forzar: Boolean): Boolean {
            // elapsedRealtime is not affected by wall-clock changes.
            val ahora = SystemClock.elapsedRealtime()
            if (forzar) {
                marcar(ahora)
                return true
            }
            val u = ultima ?: return false
            val d = ultimaEnviada
            // With no previous send, the position counts as moved.
            val seMovio = d == null || u.distanceTo(d) >= DISTANCIA_M
            val mandoHace = ahora - ultimoEnvio
            // For example, after moving 30 m, a send at 15 s is refused and at 20 s it goes out.
            // Without moving, it goes out at 120 s.
            val hayEnvio = (seMovio && mandoHace >= MIN_ENVIO_MS) ||
                mandoHace >= MAX_SILENCIO_MS
            if (!hayEnvio) return false
            marcar(ahora)
            return true
        }

        private fun marcar(ahora: Long) {
            ultimoEnvio = ahora
            // Distance is measured from the last sent position, not the last received one.
            ultimaEnviada = ultima
        }

        override fun onLocationChanged(loc: Location) {
            // Prefiere el GPS: una de red no reemplaza a una de GPS de menos de 1 min.
            val actual = ultima
            // Times are in ms. A network fix 40 s after a GPS fix is ignored; at 60 s it replaces
            // it.
            val reemplazar = actual == null || loc.provider != LocationManager.NETWORK_PROVIDER
                || actual.provider != LocationManager.GPS_PROVIDER || loc.time - actual.time >= 60_000L
            if (reemplazar) { ultima = loc; alMoverse?.invoke() }
        }
        @Deprecated("Android < 10") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    /** Mínima distancia (metros) desde la última posición enviada para volver a mandarla. */
    private const val DISTANCIA_M = 25f

    /** Mínimo entre envíos (ms). */
    private const val MIN_ENVIO_MS = 20_000L

    private const val MAX_SILENCIO_MS = 120_000L // aun sin moverse, al menos cada 2 min

    /** Intervalo pedido para las actualizaciones de ubicación (ms). */
    private const val INTERVALO_MS = 30_000L

    /** Distancia mínima (metros) pedida para las actualizaciones de ubicación. */
    private const val DISTANCIA_PEDIR_M = 0f

    private const val KEY_TURNO = "ptt_turno"
    private const val KEY_ESTADO = "ptt_estado"
    // Inicio de los mensajes de SOS y de su fin.
    const val SOS_MARCA = "🆘 SOS"
    const val SOS_FIN = "✅ SOS terminado"
}
