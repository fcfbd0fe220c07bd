package org.pelsavan.client

import android.Manifest
import android.app.Service
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servidores.Servidores

/** Lo que en un celular harían el usuario y Android, para las pruebas y el arranque. */
object Ayudas {
    val app get() = RuntimeEnvironment.getApplication()

    /** Como quien toca «Permitir» en cada paso de la guía. */
    fun permitirTodo() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    fun abrirApp(): TecnicoActivity = Robolectric.buildActivity(TecnicoActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /**
     * Servidores sustitutos, sesión en el portal como en el WebView, permisos y la app abierta
     * hasta que la sincronización pide sus servicios; da la pantalla y los servicios pedidos.
     */
    fun configurarApp(): Pair<TecnicoActivity, Set<String>> {
        Servidores.iniciar()
        CookieManager.getInstance().setCookie(BuildConfig.API_BASE, Servidores.entrar("jperez", "campo123"))
        permitirTodo()
        val a = abrirApp()
        // El WebView terminó de cargar el portal (con la sesión ya iniciada).
        shadowOf(a.web).webViewClient.onPageFinished(a.web, BuildConfig.API_BASE)
        // aplicar corre en el hilo de la sincronización: se espera a que pida los servicios.
        val pedidos = mutableSetOf<String>()
        esperar { pedidos += serviciosPedidos(); TrackingService::class.java.name in pedidos }
        return a to pedidos
    }

    /** Corre el hilo principal (con su reloj) hasta que [listo]; a lo más [maxMs] de reloj. */
    fun esperar(maxMs: Long = 40_000, listo: () -> Boolean): Boolean {
        repeat((maxMs / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            if (listo()) return true
            Thread.sleep(20)
        }
        return listo()
    }

    /** Los servicios que la app pidió arrancar (Robolectric solo los anota). */
    fun serviciosPedidos(): Set<String> =
        generateSequence { shadowOf(app).nextStartedService }.mapNotNull { it.component?.className }.toSet()

    @Suppress("UNCHECKED_CAST")
    fun correr(servicio: String) =
        Robolectric.buildService(Class.forName(servicio) as Class<Service>).create().startCommand(0, 1)
}
