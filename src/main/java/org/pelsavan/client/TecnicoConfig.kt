/*
 * Fetches this phone's unit configuration from the portal and turns it into the preferences that
 * drive location tracking. sincronizar runs pedir on a background thread. pedir reuses the
 * WebView's session cookie, calls the config endpoint, and on success hands the JSON to aplicar.
 * aplicar writes the settings into the default shared preferences, starts RadioService and calls
 * iniciarRastreo, restarting the tracking service only when a connection value changed.
 * iniciarRastreo and enHorario read those same keys, so they do nothing useful until aplicar has
 * run once.
 */
package org.pelsavan.client

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import kotlin.concurrent.thread

internal object TecnicoConfig {

    private const val TAG = "TecnicoConfig"

    const val KEY_CONFIGURED = "tecnico_configured"
    const val KEY_UNIT = "tecnico_unit"
    const val KEY_LAST_SYNC = "tecnico_last_sync"
    const val KEY_LAST_ERROR = "tecnico_last_error"
    const val KEY_CAMPO = "tecnico_campo"
    const val KEY_URL_LAN = "tecnico_url_lan"
    const val KEY_SYNC_VERSION = "tecnico_sync_version"

    /** Horario de rastreo. */
    const val KEY_TRACK_ALWAYS = "tecnico_track_always"
    const val KEY_HOUR_FROM = "tecnico_hour_from"
    const val KEY_HOUR_TO = "tecnico_hour_to"
    const val KEY_TIMEZONE = "tecnico_timezone"

    // Identificador de este celular para el servidor.
    fun claveCelular(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The same string is sent as the key= query parameter in pedir.
        return "A-$androidId"
    }

    /**
     * This becomes true only after aplicar has stored a server configuration. iniciarRastreo
     * checks it first.
     */
    fun estaConfigurada(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_CONFIGURED, false)

    /**
     * The outcome of pedir. Ok carries the unit name sent by the server. SinSesion means there was
     * no cookie or the server redirected. Error holds a message meant for the user.
     */
    sealed class Resultado {
        data class Ok(val unidad: String) : Resultado()
        object SinSesion : Resultado()
        data class Error(val mensaje: String) : Resultado()
    }

    // Lee la cookie de sesión del portal desde el almacén que el WebView ya
    // usa (CookieManager), pide la configuración de la unidad en un hilo
    // aparte y entrega el resultado en el hilo principal.
    fun sincronizar(context: Context, alTerminar: (Resultado) -> Unit) {
        val appContext = context.applicationContext
        // Network calls cannot run on the main thread. The callback is posted back to the main
        // executor so alTerminar can touch the UI.
        thread {
            val resultado = pedir(appContext)
            ContextCompat.getMainExecutor(appContext).execute { alTerminar(resultado) }
        }
    }

    private fun pedir(context: Context): Resultado {
        // Trimming the slash avoids a double slash in the request URL. The same base is the key
        // used to look up the cookie.
        val baseUrl = BuildConfig.API_BASE.trimEnd('/')
        val cookie = CookieManager.getInstance().getCookie(baseUrl)
        // A null or empty cookie means nobody has logged in through the WebView, so no request is
        // made.
        if (cookie.isNullOrEmpty()) return Resultado.SinSesion

        // Guarda la cookie de sesión del portal.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(TecnicoAvisos.KEY_COOKIE, cookie).apply()

        var conn: HttpURLConnection? = null
        try {
            // key= es la clave de este celular (ver claveCelular).
            val url = URL("$baseUrl/tech/app/config?key=${claveCelular(context)}&v=0.18.1")
            conn = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false   // sin sesión, el servidor redirige
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("Cookie", cookie)
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            // Redirects are not followed, so any 3xx response counts as a lost session. Any other
            // non-200 code, such as 500, becomes Error("El servidor respondió 500").
            if (code in 300..399) return Resultado.SinSesion
            if (code != HttpURLConnection.HTTP_OK) return Resultado.Error("El servidor respondió $code")

            val cuerpo = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(cuerpo)
            // The server answered 200 but refused. The message is kept in KEY_LAST_ERROR until a
            // later successful aplicar removes it.
            if (!json.optBoolean("ok")) {
                val error = json.optString("error", "No se pudo configurar el celular")
                prefs.edit().putString(KEY_LAST_ERROR, error).apply()
                return Resultado.Error(error)
            }

            aplicar(context, json)
            return Resultado.Ok(json.optString("unit"))
        } catch (e: Exception) {
            Log.w(TAG, e)
            return Resultado.Error("Sin conexión con el portal")
        } finally {
            conn?.disconnect()
        }
    }

    // Aplica la configuración de la unidad que mandó el servidor.
    private fun aplicar(context: Context, json: JSONObject) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Los valores anteriores se leen ANTES de escribir los nuevos: si
        // cambió alguno, el servicio de rastreo se reinicia para que los tome.
        val oldId = prefs.getString("id", null)
        val oldUrl = prefs.getString("url", null)
        val oldInt = prefs.getString("interval", null)
        val oldDist = prefs.getString("distance", null)
        val oldAngle = prefs.getString("angle", null)
        val oldLan = prefs.getString(KEY_URL_LAN, "")

        val vals = listOf(
            json.getString("device_uid"),
            json.getString("server_url"),
            json.optInt("interval_s", 120).toString(),
            json.optInt("distance_m", 100).toString(),
            json.optInt("angle_deg", 30).toString(),
            json.optString("lan_url", ""))

        prefs.edit().apply {
            putString("id", vals[0])
            putString("url", vals[1])
            putString("interval", vals[2])
            putString("distance", vals[3])
            putString("angle", vals[4])
            putString(KEY_URL_LAN, vals[5])
            putString("accuracy", "high")
            putBoolean("buffer", true)
            putBoolean("wakelock", true)
            putBoolean(KEY_TRACK_ALWAYS, json.optBoolean("track_always", true))
            putFloat(KEY_HOUR_FROM, json.optDouble("hour_from", 8.0).toFloat())
            putFloat(KEY_HOUR_TO, json.optDouble("hour_to", 18.0).toFloat())
            putString(KEY_TIMEZONE, json.optString("timezone", "America/Matamoros"))
            putString(KEY_UNIT, json.optString("unit"))
            putLong(KEY_LAST_SYNC, System.currentTimeMillis())
            putString(KEY_SYNC_VERSION, "0.18.1@https://portal.example")
            remove(KEY_LAST_ERROR)
            putBoolean(KEY_CONFIGURED, true)
            // optJSONObject gives null when the key is absent. Putting null into SharedPreferences
            // removes the key.
            putString(RadioService.KEY_RADIO, json.optJSONObject("radio")?.toString())
            putString(KEY_CAMPO, json.optJSONObject("campo")?.toString())
        }.apply()

        RadioService.iniciar(context)

        // The two lists are compared element by element. For example, an interval changing from
        // "120" to "60" restarts tracking. oldLan defaults to "", the same as an absent lan_url,
        // so a missing LAN address does not count as a change. On the first sync oldId is null, so
        // tracking always restarts.
        iniciarRastreo(context, listOf(oldId, oldUrl, oldInt, oldDist, oldAngle, oldLan) != vals)
    }

    fun iniciarRastreo(context: Context, reiniciar: Boolean = false) {
        // The method returns without any effect when the phone is not configured or permissions
        // are missing.
        if (!estaConfigurada(context) || !TecnicoPermisos.listosParaRastrear(context)) return
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("status", true).apply()
        val tracking = Intent(context, TrackingService::class.java)
        // Stopping first forces the service to start fresh and reread the new preferences.
        if (reiniciar) context.stopService(tracking)
        ContextCompat.startForegroundService(context, tracking)

        // Antes de Android 12: alarma repetida cada 15 minutos hacia
        // AutostartReceiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarm = Intent(context, AutostartReceiver::class.java)
            // Request code 0 and the same intent give the same PendingIntent on every call. Each
            // call therefore replaces the alarm instead of adding another.
            val pending = PendingIntent.getBroadcast(
                context, 0, alarm, PendingIntent.FLAG_IMMUTABLE)
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending)
        }
    }

    /** Indica si la hora actual cae dentro del horario de rastreo. */
    fun enHorario(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // This defaults to true, so the phone counts as always in schedule until the server sends
        // track_always = false.
        if (prefs.getBoolean(KEY_TRACK_ALWAYS, true)) return true
        val zone = TimeZone.getTimeZone(
            prefs.getString(KEY_TIMEZONE, "America/Matamoros"))
        val calendar = Calendar.getInstance(zone)
        // Minutes become a fraction of an hour. For example, 17:45 gives 17.75.
        val hour = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0
        val from = prefs.getFloat(KEY_HOUR_FROM, 8f).toDouble()
        val to = prefs.getFloat(KEY_HOUR_TO, 18f).toDouble()
        // When from <= to the window is the same day: with 8 to 18, 17.75 is inside. When from >
        // to the window wraps past midnight: with 22 to 6, 2.5 is inside. When from equals to, the
        // result is always false.
        return if (from <= to) hour >= from && hour < to else hour >= from || hour < to
    }
}
