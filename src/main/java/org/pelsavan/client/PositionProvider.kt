package org.pelsavan.client

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.location.LocationListenerCompat
import androidx.preference.PreferenceManager
import kotlin.math.abs

/**
 * Pide ubicaciones al LocationManager y solo pasa al [listener] las que cumplen los
 * filtros de intervalo, distancia o giro que dejó TecnicoConfig.aplicar.
 */
class PositionProvider(
    private val context: Context,
    private val listener: PositionListener,
) : LocationListenerCompat {

    interface PositionListener {
        fun onPositionUpdate(position: Position)
        fun onPositionError(error: Throwable)
    }

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val intervalo = numero("interval", 120.0).toLong() * 1000
    private val distancia = numero("distance", 0.0)
    private val angulo = numero("angle", 0.0)
    private var ultima: Location? = null

    private fun numero(clave: String, defecto: Double) =
        prefs.getString(clave, null)?.toDoubleOrNull() ?: defecto

    /** Lanza SecurityException si falta el permiso de ubicación. */
    fun startUpdates() {
        val proveedor = when {
            prefs.getString("accuracy", null) == "high" -> LocationManager.GPS_PROVIDER
            LocationManager.NETWORK_PROVIDER in locationManager.allProviders -> LocationManager.NETWORK_PROVIDER
            else -> LocationManager.PASSIVE_PROVIDER
        }
        // Con filtros de distancia o giro se piden fixes más seguido que el intervalo.
        val minimo = if (distancia > 0 || angulo > 0) minOf(intervalo, 10_000L) else intervalo
        locationManager.requestLocationUpdates(proveedor, minimo, 0f, this, Looper.getMainLooper())
    }

    fun stopUpdates() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        val antes = ultima
        if (antes == null || location.time - antes.time >= intervalo ||
            (distancia > 0 && location.distanceTo(antes) >= distancia) ||
            (angulo > 0 && giro(location.bearing, antes.bearing) >= angulo)
        ) {
            ultima = location
            listener.onPositionUpdate(
                Position(prefs.getString("id", "")!!, location, TecnicoAvisos.bateria(context).first)
            )
        }
    }

    override fun onProviderDisabled(provider: String) {
        listener.onPositionError(IllegalStateException("Proveedor $provider apagado"))
    }

    /** Diferencia entre dos rumbos en grados, de 0 a 180. */
    private fun giro(a: Float, b: Float): Double {
        val d = abs(a - b).toDouble() % 360
        return minOf(d, 360 - d)
    }
}
