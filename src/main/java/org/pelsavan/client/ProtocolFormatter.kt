package org.pelsavan.client

import java.net.URLEncoder

/** Arma la URL de envío: la posición va como parámetros de consulta. */
object ProtocolFormatter {

    fun formatRequest(url: String, position: Position): String {
        val datos = listOfNotNull(
            "id" to position.deviceId,
            "timestamp" to (position.time.time / 1000).toString(),
            "lat" to position.latitude.toString(),
            "lon" to position.longitude.toString(),
            "speed" to position.speed.toString(),
            "bearing" to position.course.toString(),
            "altitude" to position.altitude.toString(),
            "accuracy" to position.accuracy.toString(),
            // Sin lectura de batería (-1) no se manda.
            ("batt" to position.battery.toString()).takeIf { position.battery >= 0 },
        )
        val consulta = datos.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        return url + (if ('?' in url) "&" else "?") + consulta
    }
}
