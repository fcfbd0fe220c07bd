/*
 * Runs TrackingController under Robolectric against a local HttpServer that records each request's
 * raw query string and answers with the status held in codigo. preparar points the default
 * preferences at that server, grants fine location, enables the GPS provider and gives the active
 * network the internet capability, then starts the controller; cerrar stops the controller and
 * then the server. Each test injects one GPS fix and checks either that it is sent, or that after
 * a 500 reply it stays in the DatabaseHelper queue until the 30-second retry sends it. esperar
 * links the test thread and the server threads by idling the main looper and polling.
 */
package org.pelsavan.client

import android.Manifest
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Filled on the server's handler thread and read on the test thread, so it needs a concurrent
     * list.
     */
    private val recibidas = CopyOnWriteArrayList<String>()
    /**
     * Volatile because the test thread changes it mid-test while the handler thread reads it for
     * each reply.
     */
    @Volatile private var codigo = 200
    private lateinit var servidor: HttpServer
    private lateinit var controller: TrackingController

    @Before
    fun preparar() {
        // Port 0 lets the system pick a free port. The url preference below is built from
        // servidor.address, so the server has to exist before it is written.
        servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                recibidas.add(ex.requestURI.rawQuery)
                // A length of -1 sends the status with no response body.
                ex.sendResponseHeaders(codigo, -1)
                ex.close()
            }
            start()
        }
        // Como lo deja TecnicoConfig.aplicar.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString("id", "equipo-1").putString("url", "http://127.0.0.1:${servidor.address.port}/")
            .putString("interval", "60").putString("distance", "100").putString("angle", "30")
            .putString("accuracy", "high").putBoolean("buffer", true).commit()
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Red con internet: la que NetworkManager.isOnline busca.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Created and started only after the preferences, permission, GPS provider and network
        // state above are in place.
        controller = TrackingController(ctx)
        controller.start()
    }

    @After
    fun cerrar() {
        controller.stop()
        servidor.stop(0)
    }

    /** Corre el hilo principal hasta que se cumpla [cond] (máximo [veces] × 0.1 s). */
    private fun esperar(veces: Int = 50, cond: () -> Boolean): Boolean {
        repeat(veces) {
            // idle() runs only the tasks due at the current shadow time. Delayed tasks such as the
            // 30 s retry need idleFor, as in guardaYReintentaSiFalla.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            // A real sleep, so the HTTP server thread and any background work can progress between
            // rounds.
            Thread.sleep(100)
        }
        return false
    }

    private fun fix() = shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            // The tests look for these values in the query string, for example lat=19.5 and
            // lon=-99.25.
            latitude = 19.5; longitude = -99.25; accuracy = 8f; time = System.currentTimeMillis()
        })

    /**
     * Null means nothing is queued. The assertion fails if the callback has not arrived within
     * esperar's default 50 rounds.
     */
    private fun enCola(): Position? {
        var r: Position? = null
        var listo = false
        DatabaseHelper(ctx).selectPositionAsync(object : DatabaseHelper.DatabaseHandler<Position?> {
            override fun onComplete(success: Boolean, result: Position?) { r = result; listo = true }
        })
        assertTrue(esperar { listo })
        return r
    }

    @Test
    fun mandaLaPosicion() {
        fix()
        assertTrue(esperar { recibidas.isNotEmpty() })
        val q = recibidas[0]
        assertTrue(q, "id=equipo-1" in q && "lat=19.5" in q && "lon=-99.25" in q)
        // The condition is never met, so all 10 rounds (about 1 s) always run. This gives work
        // after the send time to finish before the queue is checked.
        esperar(10) { false }
        assertNull(enCola())
    }

    @Test
    fun guardaYReintentaSiFalla() {
        codigo = 500
        fix()
        assertTrue(esperar { recibidas.size == 1 })
        // Espera a que el fallo programe el reintento de 30 s.
        assertTrue(esperar { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO })
        assertNotNull(enCola())
        codigo = 200
        // Advances the shadow clock by 30 s, which runs the pending retry. codigo is already 200,
        // so this send succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(esperar { recibidas.size == 2 })
        assertTrue("lat=19.5" in recibidas[1])
        esperar(10) { false }
        assertNull(enCola())
        // Exactly two requests, so nothing is sent again once the retry has succeeded.
        assertEquals(2, recibidas.size)
    }
}
