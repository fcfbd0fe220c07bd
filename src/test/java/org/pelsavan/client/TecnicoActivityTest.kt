/*
 * Checks the technician activity's startup paths: a missing required permission sends the user to
 * the permissions guide, a portal login configures the device and starts the radio and tracking
 * services, and an expired session cookie makes sync report SinSesion.
 */
package org.pelsavan.client

import android.webkit.CookieManager
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servidores.Servidores

@RunWith(RobolectricTestRunner::class)
class TecnicoActivityTest {

    @Test
    fun sinPermisoObligatorioAbreLaGuia() {
        val a = Ayudas.abrirApp()
        assertEquals(TecnicoPermisosActivity::class.java.name,
            shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun trasEntrarAlPortalSeConfiguraYArrancanRadioYRastreo() {
        // configurarApp yields the activity and the class names of the services it asked to start.
        val (a, pedidos) = Ayudas.configurarApp()
        assertTrue(pedidos.containsAll(listOf(RadioService::class.java.name, TrackingService::class.java.name)))
        val prefs = PreferenceManager.getDefaultSharedPreferences(a)
        assertEquals("mtm-u07", prefs.getString("id", null))
        assertEquals("Unidad 07", prefs.getString(TecnicoConfig.KEY_UNIT, null))
        assertEquals("unidad07", RadioService.leerConfig(a)?.optString("username"))
        // The key this phone derives must equal the one the portal stored for jperez.
        assertEquals(TecnicoConfig.claveCelular(a), Servidores.portal.claves["jperez"])
    }

    @Test
    fun conSesionVencidaDaSinSesion() {
        Servidores.iniciar()
        CookieManager.getInstance().setCookie(BuildConfig.API_BASE, "session_id=vencida")
        var r: TecnicoConfig.Resultado? = null
        TecnicoConfig.sincronizar(Ayudas.app) { r = it }
        // The wait result is not asserted; the equality below fails anyway if no result arrived.
        Ayudas.esperar { r != null }
        assertEquals(TecnicoConfig.Resultado.SinSesion, r)
    }
}
