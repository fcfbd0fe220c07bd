package org.pelsavan.client

import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal object TecnicoChecador {

    private const val KEY_PENDIENTES = "tecnico_checador_pendientes"
    private const val KEY_EMPLEADOS = "tecnico_checador_empleados"
    // Checada con su foto que aún no termina de verificarse; queda guardada
    // para reanudarla después.
    private const val KEY_EN_CAMARA = "tecnico_checador_en_camara"
    private const val RUTA = "/nomina/app/checada"

    // Ubicación con más de 30 min de antigüedad no se adjunta: ya no
    // describe dónde está el técnico ahora.
    private const val UBICACION_MAX_MS = 30L * 60L * 1000L

    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

    // Motivos que se pueden elegir para la checada.
    val MOTIVOS = listOf(
        "En sitio de un cliente",
        "Lejos de la oficina",
        "El checador no funciona",
        "Otro"
    )

    // Empleados que devuelve el servidor. Si la llamada falla o el servidor
    // no responde "ok", cae a la última lista guardada. Bloqueante.
    fun empleados(context: Context): JSONArray {
        // A reply without "ok" is treated like a failed call and falls back to the saved list.
        TecnicoAvisos.pedir(context, RUTA)?.takeIf { it.optBoolean("ok") }?.let { json ->
            val lista = json.optJSONArray("empleados") ?: JSONArray()
            prefs(context).edit().putString(KEY_EMPLEADOS, lista.toString()).apply()
            return lista
        }
        return try {
            JSONArray(prefs(context).getString(KEY_EMPLEADOS, "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
    }

    // Arma el payload de la checada con la misma forma que se manda a
    // /nomina/app/checada; la foto se agrega después en registrar.
    fun armar(context: Context, empleadoId: Int, tipo: String, motivo: String): JSONObject {
        val ahora = System.currentTimeMillis()
        val c = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("empleado_id", empleadoId)
            .put("tipo", tipo)
            .put("motivo", motivo)
            .put("ms", ahora)
        TecnicoAvisos.ultimaUbicacion(context)?.let { loc ->
            if (ahora - loc.time < UBICACION_MAX_MS) {
                c.put("lat", loc.latitude).put("lon", loc.longitude)
                    .put("precision_m", loc.accuracy.toInt())
            }
        }
        return c
    }

    // Guarda la checada (ver [KEY_EN_CAMARA]) para que sobreviva a que se
    // mate el proceso mientras se verifica.
    fun guardarEnCamara(context: Context, checada: JSONObject) {
        prefs(context).edit().putString(KEY_EN_CAMARA, checada.toString()).apply()
    }

    // Si quedó una checada a medio verificar, la devuelve y la borra de ahí
    // a menos que vuelva a guardarse con guardarEnCamara.
    fun sacarDeCamara(context: Context): JSONObject? {
        val texto = prefs(context).getString(KEY_EN_CAMARA, null) ?: return null
        // The entry is removed before parsing, so unreadable text is dropped as well, and the same
        // check-in is handed out only once.
        prefs(context).edit().remove(KEY_EN_CAMARA).apply()
        return try {
            JSONObject(texto)
        } catch (_: Exception) {
            null
        }
    }

    // Manda la checada al servidor con su foto adjunta (reducida con
    // TecnicoTurno.reducir). Si falla la red, la encola para mandarla
    // después. Bloqueante.
    // Devuelve "ok" (servidor respondió), "guardada" (offline, se mandará
    // después) o el código de error de por qué la rechazó el servidor.
    fun registrar(context: Context, checada: JSONObject, foto: Uri? = null): String {
        if (foto != null) {
            // If shrinking the photo throws, the check-in is sent without "foto" instead of
            // failing.
            try {
                checada.put("foto", TecnicoTurno.reducir(context, foto))
            } catch (_: Exception) {
                // sin foto, se manda solo el payload
            }
        }
        val json = TecnicoAvisos.pedir(context, RUTA, checada)
        if (json == null) {
            encolar(context, checada)
            return "guardada"
        }
        // A rejection is not queued. A reply with no "ok" counts as rejected, and a missing
        // "error" gives "servidor".
        return if (json.optBoolean("ok")) "ok" else json.optString("error", "servidor")
    }

    @Synchronized
    private fun encolar(context: Context, checada: JSONObject) {
        val cola = try {
            JSONArray(prefs(context).getString(KEY_PENDIENTES, "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        cola.put(checada)
        prefs(context).edit().putString(KEY_PENDIENTES, cola.toString()).apply()
    }

    // Manda las checadas guardadas (por falta de señal al momento de
    // registrarlas), en orden de llegada, conservando su instante original
    // (cuando), no el de ahora. Las que vuelven a fallar por red se quedan
    // en la cola.
    @Synchronized
    fun mandarPendientes(context: Context) {
        val cola = try {
            JSONArray(prefs(context).getString(KEY_PENDIENTES, "[]"))
        } catch (_: Exception) {
            // If the stored queue can't be parsed, nothing is sent and the stored text is left
            // untouched.
            return
        }
        if (cola.length() == 0) return
        val pendientes = JSONArray()
        for (i in 0 until cola.length()) {
            val c = cola.getJSONObject(i)
            // Sends a copy with "cuando" set to the original "ms", so the stored entry keeps its
            // original form if it has to stay queued.
            val envio = JSONObject(c.toString()).put("cuando", c.optLong("ms"))
            // Only a null reply keeps an entry queued; any server answer, including a rejection,
            // takes it off the queue.
            if (TecnicoAvisos.pedir(context, RUTA, envio) == null) pendientes.put(c)
        }
        // The queue is rebuilt from what failed again. encolar holds the same object lock, so
        // nothing can be queued between the read and this write.
        prefs(context).edit().putString(KEY_PENDIENTES, pendientes.toString()).apply()
    }
}
