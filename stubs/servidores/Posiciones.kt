// Stand-in para pruebas del receptor de posiciones (protocolo OsmAnd por query string: id,
// timestamp, lat, lon, speed, bearing, altitude, accuracy, batt).
package servidores

import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class Posiciones(d: JSONObject) : Servidor("posiciones", 5055) {
    /** device_uid conocidos: los de las unidades de los técnicos. */
    val dispositivos: MutableSet<String> =
        d.getJSONArray("tecnicos").mapa { it.getJSONObject("unidad").getString("device_uid") }.toMutableSet()
    /** Parámetros de cada posición aceptada. */
    val recibidas = CopyOnWriteArrayList<Map<String, String>>()

    override fun atender(p: Pet) {
        val q = p.query
        val lat = q["lat"]?.toDoubleOrNull()
        val lon = q["lon"]?.toDoubleOrNull()
        val id = q["id"]
        if (id == null || id !in dispositivos || lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0)
            return p.responder(400, "Posición inválida")
        recibidas.add(q)
        p.responder(200)
    }
}
