/*
 * Runs a background loop that, once a minute, polls the portal with the app's stored session
 * cookie, turns its replies into notifications, and stores small pieces of state in default
 * SharedPreferences between runs. iniciar starts a HandlerThread whose runnable calls revisar and
 * reposts itself; revisar runs four independent jobs: due-order and patrol notices, SOS retry,
 * on-site arrival checks, and device health. Every network call goes through pedir, or the same
 * connection setup in revisarAvisos, and stops early when no cookie is saved. The alarm ringtone
 * is only touched on the main looper; the worker thread posts to it to start or silence it.
 */
package org.pelsavan.client

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.preference.PreferenceManager

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Servicio que vigila cada minuto, aunque el técnico cierre la app desde
 * multitareas. Le pregunta al portal por las órdenes que ya deberían
 * haber salido y siguen sin SALIR AL SITIO y por los patrullajes
 * asignados; además reintenta el SOS pendiente, revisa llegadas al sitio
 * y reporta la salud del equipo. Todo viaja por la misma cookie de la
 * app; sin cookie no se pide nada.
 */
object TecnicoAvisos {

    /**
     * Public preference key under which the app saves the portal cookie; every request here reads
     * it and does nothing when it is missing.
     */
    const val KEY_COOKIE = "tecnico_cookie_portal"
    private const val KEY_ESTADO = "tecnico_avisos_estado"
    private const val KEY_SOS_PENDIENTE = "tecnico_sos_pendiente"
    private const val KEY_LLEGADAS = "tecnico_llegadas_avisadas"
    private const val KEY_CAMPO_ULTIMO = "tecnico_campo_ultimo"
    private const val KEY_LLEGADAS_PEND = "tecnico_llegadas_pendientes"
    /**
     * Oldest cached field reply still used offline: 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private const val CAMPO_VIGENTE_MS = 12L * 60L * 60L * 1000L
    private const val TAG = "TecnicoAvisos"
    private const val CANAL_SALIR = "avisos_salir"
    private const val CANAL_PATRULLA = "avisos_patrullaje_v2"
    private const val CANAL_PATRULLA_VIEJO = "avisos_patrullaje"
    /**
     * Notification ids are these bases plus the order id, so order 42 gets 100042 for leaving,
     * 200042 for patrol and 300042 for arrival, and each kind can be cancelled on its own.
     */
    private const val BASE_SALIR = 100_000
    private const val BASE_PATRULLA = 200_000
    private const val BASE_LLEGUE = 300_000
    /**
     * A still-listed order is notified again after 15 min (900,000 ms); a patrol after 3 min
     * (180,000 ms).
     */
    private const val REPETIR_SALIR_MS = 15L * 60L * 1000L
    private const val REPETIR_PATRULLA_MS = 3L * 60L * 1000L
    /**
     * Pause after each run finishes, so runs are 60 s plus the run's own duration apart.
     */
    private const val CADA_MS = 60_000L

    /**
     * The worker thread and its handler; hilo being non-null is what marks the loop as started.
     */
    private var hilo: HandlerThread? = null
    private var manejador: Handler? = null
    /**
     * The ringtone currently playing; read and written only from runnables posted to principal, so
     * no locking is needed.
     */
    private var timbre: android.media.Ringtone? = null
    private val principal = Handler(android.os.Looper.getMainLooper())
    /**
     * Kept as one instance so detenerAlarma can remove a pending 10 s stop with removeCallbacks.
     */
    private val callarAlarma = Runnable { detenerAlarma() }

    /** Solo un patrullaje dispara la alarma; "hora de salir" es un aviso
     *  común de notificación. */
    private fun sonarAlarma(context: Context) {
        // Everything runs on the main looper, and any previous ringtone is stopped first so at
        // most one alarm plays at a time.
        principal.post {
            detenerAlarma()
            try {
                val uri = android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_ALARM
                )
                val ringtone =
                    android.media.RingtoneManager.getRingtone(context, uri) ?: return@post
                // Alarm usage makes the sound follow the alarm volume stream rather than the
                // notification volume.
                ringtone.audioAttributes = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                ringtone.play()
                timbre = ringtone
                // La alarma se calla sola a los 10 s.
                principal.postDelayed(callarAlarma, 10_000L)
            } catch (e: Exception) {
                Log.w(TAG, e)
            }
        }
    }

    /**
     * Also cancels the scheduled 10 s stop, so a later alarm is not cut short by an earlier timer.
     */
    private fun detenerAlarma() {
        principal.removeCallbacks(callarAlarma)
        try {
            timbre?.stop()
        } catch (_: Exception) {
        }
        timbre = null
    }

    /** El técnico ya vio la orden: quitar sus avisos y silenciar en el
     *  acto, sin esperar el ciclo del portal. */
    fun ordenVista(context: Context, ordenId: Int) {
        // The two ids match the ones notificar uses for this order's patrol and leaving notices.
        val nm = NotificationManagerCompat.from(context)
        nm.cancel(BASE_PATRULLA + ordenId)
        nm.cancel(BASE_SALIR + ordenId)
        principal.post {
            detenerAlarma()
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val estado = try {
                JSONObject(prefs.getString(KEY_ESTADO, "{}")!!)
            } catch (_: Exception) {
                JSONObject()
            }
            val ahora = System.currentTimeMillis()
            // Stamping the existing "s"/"p" entries with the current time restarts their repeat
            // interval, so a patrol seen now is not notified again for 3 min even if the portal
            // still lists it; keys that are absent are not created.
            listOf("s$ordenId", "p$ordenId").forEach {
                if (estado.has(it)) estado.put(it, ahora)
            }
            prefs.edit().putString(KEY_ESTADO, estado.toString()).apply()
        }
    }

    /**
     * Idempotent while running; the first check runs right away and later ones follow CADA_MS
     * after each run.
     */
    fun iniciar(context: Context) {
        if (hilo != null) return
        crearCanales(context)
        val app = context.applicationContext
        val thread = HandlerThread("TecnicoAvisos").also { it.start() }
        hilo = thread
        val h = Handler(thread.looper)
        // The runnable reposts itself after catching any error, so one failed run does not end the
        // loop.
        h.post(object : Runnable {
            override fun run() {
                try {
                    revisar(app)
                } catch (e: Exception) {
                    Log.w(TAG, e)
                }
                h.postDelayed(this, CADA_MS)
            }
        })
        manejador = h
    }

    /**
     * Removes every queued run and quits the thread; clearing hilo lets iniciar start a fresh loop
     * later.
     */
    fun detener() {
        manejador?.removeCallbacksAndMessages(null)
        hilo?.quitSafely()
        hilo = null
        manejador = null
    }

    /** Cada corrida intenta TODO por separado: que fallen los avisos no
     *  cancela el reclamo de un SOS ni el checo de una llegada. */
    internal fun revisar(context: Context) {
        try { revisarAvisos(context) } catch (e: Exception) { Log.w(TAG, e) }
        try { reintentarSos(context) } catch (e: Exception) { Log.w(TAG, e) }
        try { revisarLlegada(context) } catch (e: Exception) { Log.w(TAG, e) }
        try { reportarSalud(context) } catch (e: Exception) { Log.w(TAG, e) }
    }

    /**
     * Unlike pedir, this does a plain GET and lets exceptions reach revisar, which logs them.
     */
    private fun revisarAvisos(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val cookie = prefs.getString(KEY_COOKIE, null) ?: return
        val base = BuildConfig.API_BASE.trimEnd('/')
        val con = URL("$base/tech/app/avisos").openConnection() as HttpURLConnection
        // Redirects are not followed, so a redirect reply (not 200) ends the run without notices.
        con.instanceFollowRedirects = false
        con.connectTimeout = 15000
        con.readTimeout = 20000
        con.setRequestProperty("Cookie", cookie)
        con.setRequestProperty("Accept", "application/json")
        if (con.responseCode != 200) return
        val cuerpo = con.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(cuerpo)
        if (!json.optBoolean("ok")) return
        val ahora = System.currentTimeMillis()
        // State maps "s<id>" or "p<id>" to the last notice time; unreadable JSON is treated as
        // empty.
        val estado = try {
            JSONObject(prefs.getString(KEY_ESTADO, "{}")!!)
        } catch (_: Exception) {
            JSONObject()
        }
        // Only ids present in this reply are copied into the new state, which is what drops orders
        // the portal no longer sends.
        val nuevo = JSONObject()
        val nm = NotificationManagerCompat.from(context)
        // Cada orden se avisa de nuevo cuando pasa `repetir` desde el último aviso.
        fun procesar(lista: JSONArray?, p: String, base: Int, repetir: Long, mostrar: (JSONObject) -> Unit) {
            val n = lista?.length() ?: 0
            for (i in 0 until n) {
                val o = lista!!.getJSONObject(i)
                val clave = p + o.getInt("id")
                val ultimo = estado.optLong(clave, 0L)
                // With no previous entry ultimo is 0, so a newly listed order is notified at once;
                // one notified 10 min ago under the 15 min rule keeps its old time and stays
                // quiet.
                if (ahora - ultimo >= repetir) {
                    mostrar(o)
                    nuevo.put(clave, ahora)
                } else {
                    nuevo.put(clave, ultimo)
                }
            }
            // Lo que el portal ya no manda (callado remoto) se quita.
            for (clave in estado.keys()) {
                if (clave.startsWith(p) && !nuevo.has(clave)) {
                    clave.removePrefix(p).toIntOrNull()?.let { nm.cancel(base + it) }
                    if (p == "p") principal.post { detenerAlarma() }
                }
            }
        }
        // Solo la del patrullaje alarma; la de salir avisa normal.
        procesar(json.optJSONArray("por_salir"), "s", BASE_SALIR, REPETIR_SALIR_MS) { o ->
            notificar(context, CANAL_SALIR, BASE_SALIR + o.getInt("id"),
                o, "⏰ Ya es hora de salir · ${o.optString("name")}",
                "${o.optString("cliente")}. Toca SALIR AL SITIO cuando vayas en camino.")
        }
        procesar(json.optJSONArray("patrullajes"), "p", BASE_PATRULLA, REPETIR_PATRULLA_MS) { o ->
            notificar(context, CANAL_PATRULLA, BASE_PATRULLA + o.getInt("id"),
                o, "🚨 Patrullaje asignado · ${o.optString("name")}",
                "${o.optString("cliente")}. Toca SALIR al ponerte en camino.")
        }
        // The state is saved once, after both lists, so keys of both prefixes survive together.
        prefs.edit().putString(KEY_ESTADO, nuevo.toString()).apply()
    }

    private fun notificar(
        context: Context, canal: String, id: Int, o: JSONObject, titulo: String, texto: String,
    ) {
        // Returns early when TecnicoPermisos.notificaciones reports false, so neither the notice
        // nor the patrol alarm happens.
        if (!TecnicoPermisos.notificaciones(context)) return
        val sitio = o.optString("sitio")
        val base = BuildConfig.API_BASE.trimEnd('/')
        val intent = Intent(context, TecnicoActivity::class.java)
            .setData(Uri.parse("$base/tech/order/${o.getInt("id")}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The notification id doubles as the request code, so each order's PendingIntent stays
        // separate; FLAG_UPDATE_CURRENT refreshes the intent data of a matching one.
        val pending = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The channel decides severity; arrival notices use CANAL_SALIR, so only patrol notices
        // raise priority and ring.
        val esPatrullaje = canal == CANAL_PATRULLA
        val notif = NotificationCompat.Builder(context, canal)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    if (sitio.isNotEmpty()) "$texto$sitio" else texto
                )
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(if (esPatrullaje) NotificationCompat.CATEGORY_ALARM
                         else NotificationCompat.CATEGORY_REMINDER)
            .setPriority(if (esPatrullaje) NotificationCompat.PRIORITY_MAX
                         else NotificationCompat.PRIORITY_HIGH)
            .build()
        // notify can throw SecurityException when posting is not allowed; it is logged so the run
        // continues.
        try {
            NotificationManagerCompat.from(context).notify(id, notif)
        } catch (e: SecurityException) {
            Log.w(TAG, e)
        }
        if (esPatrullaje) sonarAlarma(context)
    }

    /** Pregunta al portal con la cookie de la app. null si no hay cookie
     *  guardada, la respuesta no es 200 o hubo un error. */
    fun pedir(context: Context, ruta: String, body: JSONObject? = null): JSONObject? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val cookie = prefs.getString(KEY_COOKIE, null) ?: return null
        return try {
            val base = BuildConfig.API_BASE.trimEnd('/')
            val con = URL("$base$ruta").openConnection() as HttpURLConnection
            // Redirects are not followed; a redirect comes back as a non-200 code and yields null.
            con.instanceFollowRedirects = false
            con.connectTimeout = 15000
            con.readTimeout = 20000
            con.setRequestProperty("Cookie", cookie)
            con.setRequestProperty("Accept", "application/json")
            if (body != null) {
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (con.responseCode != 200) return null
            val cuerpo = con.inputStream.bufferedReader().use { it.readText() }
            JSONObject(cuerpo)
        } catch (e: Exception) {
            Log.w(TAG, "Odoo $ruta: ${e.message}")
            null
        }
    }

    /** Ubicación más reciente entre todos los proveedores activos; null
     *  sin permiso de ubicación fina. */
    @Suppress("MissingPermission")
    fun ultimaUbicacion(context: Context): Location? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are asked; one that throws is skipped, and the fix with the
        // greatest time wins regardless of provider.
        return lm.getProviders(true)
            .mapNotNull {
                try { lm.getLastKnownLocation(it) } catch (_: Exception) { null }
            }
            .maxByOrNull { it.time }
    }

    /** Nivel (0-100, o -1 si no se lee) y si está cargando. */
    fun bateria(context: Context): Pair<Int, Boolean> {
        // A null receiver registers nothing and only returns the sticky battery intent, which may
        // be null.
        val estado = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val nivel = estado?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val escala = estado?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val estatus = estado?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val cargando = estatus == BatteryManager.BATTERY_STATUS_CHARGING ||
            estatus == BatteryManager.BATTERY_STATUS_FULL
        // Scales the raw level to a percentage: level 37 with scale 50 gives 37 × 100 / 50 = 74; a
        // missing level or a zero scale gives -1.
        return (if (nivel >= 0 && escala > 0) nivel * 100 / escala else -1) to cargando
    }

    /** Manda el botón de pánico al portal. Si el portal no lo confirma
     *  queda en un pendiente que la corrida del servicio reintenta sola. */
    fun mandarSos(
        context: Context, cancelar: Boolean = false,
        tipo: String = "", motivo: String = "",
    ): Boolean {
        // Location and battery are read at send time, so a retried SOS carries the phone's current
        // position rather than the original one.
        val loc = ultimaUbicacion(context)
        val (nivel, _) = bateria(context)
        val cuerpo = JSONObject()
        if (cancelar) cuerpo.put("cancelar", true)
        cuerpo.put("tipo", tipo)
        if (motivo.isNotEmpty()) cuerpo.put("motivo", motivo)
        if (loc != null) {
            cuerpo.put("lat", loc.latitude)
            cuerpo.put("lon", loc.longitude)
        }
        cuerpo.put("bateria", nivel)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val json = pedir(context, "/tech/app/sos", cuerpo)
        // Only an explicit "ok": true counts; a null reply or any other answer keeps the body as
        // pending.
        val ok = json?.optBoolean("ok") == true
        prefs.edit().apply {
            if (ok) remove(KEY_SOS_PENDIENTE) else putString(KEY_SOS_PENDIENTE, cuerpo.toString())
        }.apply()
        return ok
    }

    /**
     * Runs every minute while a pending SOS exists; it rebuilds the request from the stored cancel
     * flag, type and reason, and mandarSos clears or rewrites the pending entry.
     */
    private fun reintentarSos(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val pendiente = prefs.getString(KEY_SOS_PENDIENTE, null) ?: return
        val previo = try {
            JSONObject(pendiente)
        } catch (_: Exception) {
            JSONObject()
        }
        mandarSos(context, cancelar = previo.optBoolean("cancelar"),
            tipo = previo.optString("tipo"), motivo = previo.optString("motivo"))
    }

    /**
     * Seconds-precision UTC timestamp with a literal Z, used for the real time of an arrival
     * recorded offline.
     */
    private fun isoUtc(ms: Long): String {
        val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
        f.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return f.format(java.util.Date(ms))
    }

    /**
     * 24-hour clock in a fixed named time zone, independent of the phone's setting.
     */
    private fun horaLocal(ms: Long): String {
        val f = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
        f.timeZone = java.util.TimeZone.getTimeZone("America/Matamoros")
        return f.format(java.util.Date(ms))
    }

    /** Manda al portal las llegadas que se detectaron SIN señal; cada una
     *  se conserva solo mientras no hubo respuesta del servidor. */
    private fun mandarLlegadasPendientes(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val pend = try {
            JSONObject(prefs.getString(KEY_LLEGADAS_PEND, "{}")!!)
        } catch (_: Exception) {
            JSONObject()
        }
        // Nothing to send means no request and no preference write.
        if (pend.length() == 0) return
        val left = JSONObject()
        val ids = pend.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            val v = pend.getJSONObject(id)
            val body = JSONObject()
                .put("order_id", id.toInt())
                .put("lat", v.getDouble("lat"))
                .put("lon", v.getDouble("lon"))
                .put("cuando", v.getString("cuando"))
            val j = pedir(context, "/tech/app/llegada", body)
            // A null reply (no cookie, network error or non-200) keeps the entry for the next run;
            // an ok reply cancels and reposts the arrival notice; any other reply drops the entry
            // without a notice.
            if (j == null) {
                left.put(id, v)
            } else if (j.optBoolean("ok")) {
                NotificationManagerCompat.from(context).cancel(BASE_LLEGUE + id.toInt())
                notificar(context, CANAL_SALIR, BASE_LLEGUE + id.toInt(),
                    JSONObject().put("id", id.toInt()),
                    "📍 Llegada enviada · ${v.optString("name")}",
                    "Se registró a las ${horaLocal(v.optLong(""))}, cuando llegaste sin señal.")
            }
        }
        // Rewritten after the loop with only the kept entries, so sent ones leave the queue.
        prefs.edit().putString(KEY_LLEGADAS_PEND, left.toString()).apply()
    }

    /** Reporta al portal batería, carga, GPS encendido y ubicación,
     *  como máximo cada 5 min. */
    private fun reportarSalud(context: Context) {
        val ps = PreferenceManager.getDefaultSharedPreferences(context)
        val ahora = System.currentTimeMillis()
        val ultimo = ps.getLong("tecnico_salud_ultimo", 0L)
        // Throttle: if the last accepted report was 4 min ago this returns; at 5 min or more it
        // sends.
        if (ahora - ultimo < SALUD_CADA_MS) return  // cada 5 min
        val (nivel, cargando) = bateria(context)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val loc = ultimaUbicacion(context)
        val cuerpo = JSONObject().put("cargando", cargando)
            .put("gps", LocationManagerCompat.isLocationEnabled(lm))
        if (nivel >= 0) cuerpo.put("bateria", nivel)
        if (loc != null) cuerpo.put("lat", loc.latitude).put("lon", loc.longitude)
        val json = pedir(context, "/tech/app/salud", cuerpo)
        // The timestamp moves only when the portal answered, so a failed report is retried on the
        // next one-minute run.
        if (json != null) {
            ps.edit().putLong("tecnico_salud_ultimo", ahora).apply()
        }
    }

    private const val SALUD_CADA_MS = 5L * 60L * 1000L

    /** ¿Ya estoy en el sitio? El portal manda la lista de órdenes EN
     *  CAMINO con coordenadas; se cruzan contra el GPS. Patrulla + adentro
     *  manda la llegada en el ACTO; si no hay señal, queda pendiente y se
     *  envía sola al volver. No patrulla: aviso una vez para que toque
     *  INICIAR TRABAJO. Sin red se usa la última respuesta de campo de
     *  hasta 12 h. */
    private fun revisarLlegada(context: Context) {
        val ps = PreferenceManager.getDefaultSharedPreferences(context)
        // Queued offline arrivals and TecnicoChecador.mandarPendientes run before the new field
        // query.
        mandarLlegadasPendientes(context)
        TecnicoChecador.mandarPendientes(context)
        val fresco = pedir(context, "/tech/app/campo")
        if (fresco != null) {
            // The fresh reply is cached together with the time it was received, for use as the
            // offline fallback below.
            ps.edit().putString(
                KEY_CAMPO_ULTIMO,
                JSONObject().put("", System.currentTimeMillis())
                    .put("json", fresco.toString()).toString(),
            ).apply()
        }
        val json = fresco ?: try {
            // Sin red: lo último que supo este celular, con su edad
            val cache = JSONObject(ps.getString(KEY_CAMPO_ULTIMO, "{}")!!)
            val edad = System.currentTimeMillis() - cache.optLong("")
            // A cache saved 11 h ago is still used; one from 13 h ago, a missing cache or
            // unreadable JSON ends the check.
            if (edad <= CAMPO_VIGENTE_MS) {
                JSONObject(cache.getString("json"))
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } ?: return
        // Saved on every run that has data, even when no order is on the way.
        ps.edit()
            .putBoolean("tecnico_orden_en_curso", json.optBoolean("en_curso")).apply()
        val lista = json.optJSONArray("en_camino")
        if (lista == null || lista.length() == 0) return
        val loc = ultimaUbicacion(context) ?: return
        // Solo con una lectura de hasta 3 min
        if (System.currentTimeMillis() - loc.time > 180_000L) return
        // Órdenes a las que ya se les avisó la llegada
        val vistas = ps.getStringSet(KEY_LLEGADAS, emptySet())!!.toMutableSet()
        for (i in 0 until lista.length()) {
            val o = lista.getJSONObject(i)
            val id = o.getInt("id")
            if (id.toString() in vistas) continue
            val r = FloatArray(1)
            Location.distanceBetween(loc.latitude, loc.longitude,
                o.getDouble("lat"), o.getDouble("lon"), r)
            // Distance in meters against the order's radius, default 150: a fix 120 m away counts
            // as on site, one 200 m away does not.
            if (r[0] > o.optInt("radio_m", 150)) continue
            if (o.optBoolean("patrulla")) {
                // Patrulla + cerca = manda llegada.
                val enviado = pedir(context, "/tech/app/llegada", JSONObject()
                    .put("order_id", id)
                    .put("lat", loc.latitude).put("lon", loc.longitude))
                // No reply: the arrival is queued with the fix's own time, so
                // mandarLlegadasPendientes later reports when the technician really arrived.
                if (enviado == null) {
                    // Sin red: se guarda el checo (con su hora real) y se
                    // manda solo al regresar.
                    val pend = try {
                        JSONObject(ps.getString(KEY_LLEGADAS_PEND, "{}")!!)
                    } catch (_: Exception) {
                        JSONObject()
                    }
                    pend.put(id.toString(), JSONObject()
                        .put("lat", loc.latitude).put("lon", loc.longitude)
                        .put("cuando", isoUtc(loc.time))
                        .put("", loc.time).put("name", o.optString("name")))
                    ps.edit().putString(KEY_LLEGADAS_PEND, pend.toString()).apply()
                    vistas.add(id.toString())
                    notificar(context, CANAL_SALIR, BASE_LLEGUE + id, o,
                        "📍 Llegada guardada sin señal · ${o.optString("name")}",
                        "${o.optString("cliente")}. Se registró a las ${horaLocal(loc.time)}; se envía sola al volver la señal.")
                    continue
                }
                // A reply without ok leaves the id out of vistas, so the arrival is sent again on
                // the next run while still in range.
                if (enviado.optBoolean("ok")) {
                    vistas.add(id.toString())
                    notificar(context, CANAL_SALIR, BASE_LLEGUE + id, o,
                        "📍 Llegada registrada · ${o.optString("name")}",
                        "${o.optString("cliente")}. La app marcó tu llegada al sitio.")
                }
            } else {
                // Non-patrol orders are only notified; the technician registers the arrival by
                // hand.
                vistas.add(id.toString())
                notificar(context, CANAL_SALIR, BASE_LLEGUE + id, o,
                    "📍 Ya estás en el sitio · ${o.optString("name")}",
                    "${o.optString("cliente")}. Toca LLEGUÉ – INICIAR TRABAJO para registrar tu llegada.")
            }
        }
        // Solo se conservan los ids que siguen en camino
        val vigentes = (0 until lista.length()).map { lista.getJSONObject(it).getInt("id").toString() }.toSet()
        // Ids no longer on the way are pruned, which keeps the set small and lets an order that
        // comes back on the way be checked again.
        ps.edit().putStringSet(KEY_LLEGADAS, vistas.intersect(vigentes)).apply()
    }

    private fun crearCanales(context: Context) {
        // Channels exist only from API 26; creating one that already exists is allowed, so this
        // can run on every start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL_SALIR, "Hora de salir", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Órdenes que ya debían haber salido y siguen sin SALIR AL SITIO"
            }
        )
        // Se borra el canal anterior del patrullaje
        nm.deleteNotificationChannel(CANAL_PATRULLA_VIEJO)
        // The patrol channel is created with no sound because sonarAlarma plays the alarm ringtone
        // itself.
        nm.createNotificationChannel(
            NotificationChannel(CANAL_PATRULLA, "Patrullaje asignado",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "La central te despachó un patrullaje"
                // El sonido lo pone el ringtone de ALARMA; el canal va mudo
                // para no sonar dos veces
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = longArrayOf()
            }
        )
    }
}
