package org.pelsavan.client

import android.location.Location
import java.util.Date

/** Posición que se guarda en la cola y se manda al servidor; [id] es la fila de la base. */
data class Position(
    val id: Long = 0,
    val deviceId: String,
    val time: Date,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    /** Velocidad en nudos, como la espera el protocolo del servidor. */
    val speed: Double,
    val course: Double,
    val accuracy: Double,
    /** Nivel de batería 0-100 (-1 si no se sabe). */
    val battery: Int,
) {
    constructor(deviceId: String, location: Location, battery: Int) : this(
        0, deviceId, Date(location.time), location.latitude, location.longitude,
        location.altitude, location.speed * 1.943844, location.bearing.toDouble(),
        location.accuracy.toDouble(), battery,
    )
}
