/*
 * Works out whether a field technician's phone is set up to share its location in the background,
 * and builds the list of setup steps to show. Small check functions test each grant or setting,
 * and some adjust for the Android version. `pasos` pairs each check with an action that runs on
 * `TecnicoPermisosActivity`. The list is rebuilt on every call, so which steps appear depends on
 * the SDK level, on `RadioService.tieneRadio` and on the autostart helper. `faltaObligatorio`
 * rebuilds the list and is true if any mandatory step's check still fails.
 */
package org.pelsavan.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.preference.PreferenceManager
import com.judemanutd.autostarter.AutoStartPermissionHelper

/**
 * Centraliza los permisos y ajustes que la app de campo necesita para GPS por detrás.
 * Cada [Paso] sabe cómo revisar si ya está concedido y cómo guiar al técnico para dárselo.
 */
object TecnicoPermisos {

    /**
     * `KEY_AUTOSTART_VISTO` is written to the default shared preferences by the autostart step's
     * action and read back by its `listo` check. No API here reports the real autostart state, so
     * the flag is what marks that step as done.
     */
    const val KEY_AVISO_ACEPTADO = "tecnico_aviso_ubicacion_aceptado"
    const val KEY_AUTOSTART_VISTO = "tecnico_autostart_visto"

    const val AVISO_UBICACION =
        "Vigía Móvil recopila la ubicación de este celular para que Coordinación y el " +
        "cliente puedan ver dónde va el personal de campo durante sus servicios y para " +
        "registrar la hora de salida y de llegada a cada domicilio, incluso cuando la app " +
        "está cerrada o no se está usando.\n\n" +
        "La ubicación solo se envía a los sistemas de Vigía Móvil, en el horario que marque " +
        "la empresa, y nunca se vende ni se comparte con terceros. Mientras se comparte, " +
        "verás una notificación fija."

    /**
     * `listo` takes any Context so it can be checked outside the activity. `accion` gets the
     * activity itself so it can ask for permissions or open settings screens. Only steps with
     * `obligatorio` true count in `faltaObligatorio`.
     */
    data class Paso(
        val titulo: String,
        val ayuda: String,
        val obligatorio: Boolean,
        val listo: (Context) -> Boolean,
        val accion: (TecnicoPermisosActivity) -> Unit,
    )

    private fun tiene(context: Context, permiso: String) =
        ContextCompat.checkSelfPermission(context, permiso) == PackageManager.PERMISSION_GRANTED

    fun ubicacionPrecisa(c: Context) = tiene(c, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * The background location permission exists only from Android 10 (Q). On older versions the
     * foreground grant already covers background use, so this returns true.
     */
    fun ubicacionSiempre(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            tiene(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    fun gpsEncendido(c: Context): Boolean {
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(lm)
    }

    fun sinAhorroBateria(c: Context): Boolean {
        val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(c.packageName)
    }

    /**
     * `POST_NOTIFICATIONS` is a runtime permission only from Android 13 (TIRAMISU). On earlier
     * versions it is reported as granted.
     */
    fun notificaciones(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            tiene(c, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The result decides whether the autostart step is added to the list. It is true when the
     * helper library reports an autostart setting for this device.
     */
    fun autostartAplica(c: Context): Boolean =
        AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(c, true)

    /** ¿Puede quedarse rastreando solo? (precisa + siempre). */
    fun listosParaRastrear(c: Context) = ubicacionPrecisa(c) && ubicacionSiempre(c)

    /**
     * The order of the steps matters, because the background location step checks for precise
     * location first and only warns if it is missing.
     */
    fun pasos(c: Context): List<Paso> = buildList {
        add(Paso(
            "Ubicación",
            "Toca «Mientras la app está en uso» o «Permitir».",
            obligatorio = true,
            listo = TecnicoPermisos::ubicacionPrecisa,
        ) { a -> a.conAviso { a.pedir(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) } })

        add(Paso(
            "Ubicación todo el tiempo",
            "En la pantalla que se abre elige «Permitir todo el tiempo». " +
                "Sin esto, la ubicación se corta al bloquear el celular.",
            obligatorio = true,
            listo = TecnicoPermisos::ubicacionSiempre,
        ) { a ->
            when {
                // Background location can only be requested after foreground location has been
                // granted. Below Q neither branch matches and the action does nothing, but
                // `ubicacionSiempre` is already true there, so the step shows as done.
                !ubicacionPrecisa(a) -> a.avisar("Primero da el permiso de Ubicación.")
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    a.conAviso { a.pedir(Manifest.permission.ACCESS_BACKGROUND_LOCATION) }
            }
        })

        add(Paso(
            "GPS encendido",
            "Activa la ubicación del celular.",
            obligatorio = true,
            listo = TecnicoPermisos::gpsEncendido,
        ) { a -> a.abrir(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) })

        add(Paso(
            "Sin ahorro de batería",
            "Toca «Permitir» para que Android no apague la app.",
            obligatorio = true,
            listo = TecnicoPermisos::sinAhorroBateria,
        ) { a -> a.pedirExcepcionBateria() })

        // This step is added only on Android 13 and later, the same versions where
        // `notificaciones` actually checks the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Paso(
                "Notificaciones",
                "Para que te lleguen «Ya es hora de salir» y los patrullajes de la central.",
                obligatorio = true,
                listo = TecnicoPermisos::notificaciones,
            ) { a -> a.pedir(Manifest.permission.POST_NOTIFICATIONS) })
        }

        // The microphone step is optional, so without it `faltaObligatorio` can still return false
        // and tracking is not blocked.
        if (RadioService.tieneRadio(c)) {
            add(Paso(
                "Micrófono (radio)",
                "Para hablar con la central por la radio de la app.",
                obligatorio = false,
                listo = RadioService::microfono,
            ) { a -> a.pedir(Manifest.permission.RECORD_AUDIO) })
        }

        // The action stores the "seen" flag before opening the maker's settings screen. The step
        // therefore counts as done even if the technician goes back without changing anything.
        if (autostartAplica(c)) {
            add(Paso(
                "Inicio automático",
                "En tu marca de celular hay que permitir que la app arranque sola. " +
                    "Activa «Vigía Móvil» y regresa.",
                obligatorio = false,
                listo = { cc -> PreferenceManager.getDefaultSharedPreferences(cc).getBoolean(KEY_AUTOSTART_VISTO, false) },
            ) { a ->
                PreferenceManager.getDefaultSharedPreferences(a)
                    .edit().putBoolean(KEY_AUTOSTART_VISTO, true).apply()
                AutoStartPermissionHelper.getInstance().getAutoStartPermission(a, true, false)
            })
        }
    }

    /** ¿Falta algún permiso imprescindible? */
    fun faltaObligatorio(c: Context) = pasos(c).any { it.obligatorio && !it.listo(c) }
}
