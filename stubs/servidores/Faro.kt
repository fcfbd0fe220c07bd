// Stand-in para pruebas del servidor Faro (/ptt/app/config y /ptt/app/checada de los radios),
// con estado en memoria sembrado desde datos.json.
package servidores

import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class Faro(d: JSONObject) : Servidor("faro", 8070) {
    /** Radios tal cual en datos.json (puerto, usuario, clave, exige_lugar, exige_foto, lugares, canales, horario_hoy). */
    val radios = d.getJSONArray("faro").mapa { it }
    /** Cuerpos JSON recibidos y aceptados. */
    val checadas = CopyOnWriteArrayList<JSONObject>()

    override fun atender(p: Pet) {
        val b = p.cuerpoJson() ?: return p.json(JSONObject().put("ok", false), 400)
        val r = radios.find {
            it.getInt("puerto") == b.optInt("puerto", -1) && it.getString("usuario") == b.optString("usuario") &&
                it.getString("clave") == b.optString("clave")
        } ?: return p.json(JSONObject().put("ok", false), 401)
        when (p.ruta) {
            "/ptt/app/config" -> p.json(JSONObject(r.toString()).apply {
                remove("puerto"); remove("usuario"); remove("clave")
            }.put("ok", true))
            "/ptt/app/checada" -> {
                val tipo = b.optString("tipo")
                val hora = b.optLong("hora", -1)
                if (tipo != "entrada" && tipo != "salida" || hora <= 0) return p.json(JSONObject().put("ok", false), 422)
                // La misma checada reintentada (mismo radio, tipo y hora) no se registra dos veces.
                if (checadas.none { it.get("usuario") == r.get("usuario") && it.get("tipo") == tipo && it.optLong("hora") == hora }) {
                    checadas.add(b)
                    r.getJSONObject("horario_hoy").put(tipo, hhmm(hora * 1000))
                }
                p.json(JSONObject().put("ok", true))
            }
            else -> p.json(JSONObject().put("ok", false), 404)
        }
    }
}
