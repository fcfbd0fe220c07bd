package org.pelsavan.client

import android.location.Location
import kotlin.math.roundToInt

/** Decide si una ubicación cae dentro de alguno de los lugares de trabajo. */
object PttGeocerca {

    data class Lugar(val nombre: String, val lat: Double, val lon: Double, val radio: Double)

    /** [lugar]: el más cercano que contiene la ubicación; [fueraM]: metros fuera del más cercano si no hay ninguno. */
    class Resultado(val dentro: Boolean, val lugar: Lugar?, val fueraM: Int?)

    fun evaluar(lat: Double, lon: Double, precisionM: Double, lugares: List<Lugar>): Resultado {
        if (lugares.isEmpty()) return Resultado(false, null, null)
        // La precisión del fix cuenta a favor; NaN o negativa cuenta como 0.
        val precision = precisionM.takeIf { it > 0 } ?: 0.0
        val d = FloatArray(1)
        val medidos = lugares.map { l ->
            Location.distanceBetween(lat, lon, l.lat, l.lon, d)
            l to d[0].toDouble()
        }
        val cerca = medidos.filter { (l, m) -> m - precision <= l.radio }.minByOrNull { it.second }
        if (cerca != null) return Resultado(true, cerca.first, null)
        val fuera = medidos.minOf { (l, m) -> m - l.radio }
        return Resultado(false, null, fuera.roundToInt())
    }
}
