/*
 * Tests the portal-driven alerts in TecnicoAvisos: revisar reads the technician's orders and
 * location, posts notifications, registers arrivals and resends SOS or arrivals queued while the
 * portal was unreachable. A session cookie is stored in preferences before each test, location is
 * faked through the shadow LocationManager, and the portal server is stopped and restarted to
 * simulate lost signal.
 */
package org.pelsavan.client

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import servidores.Servidores

@RunWith(RobolectricTestRunner::class)
class TecnicoAvisosTest {

    private val app = Ayudas.app
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val portal get() = Servidores.portal

    @Before
    fun preparar() {
        TecnicoAvisos.detener()  // sin el ciclo de un TrackingService de otra prueba
        Servidores.iniciar()
        Ayudas.permitirTodo()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(TecnicoAvisos.KEY_COOKIE, Servidores.entrar("jperez", "campo123")).commit()
    }

    /**
     * Puts the device exactly at the order's coordinates, stamped with the current time.
     */
    private fun estoyEn(o: Int) {
        val orden = portal.ordenes.first { it.id == o }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = orden.lat; longitude = orden.lon; time = System.currentTimeMillis()
            })
    }

    private fun titulo(id: Int) = nm.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun ordenPorSalirYPatrullajeAvisanSinRepetirseDentroDelPlazo() {
        // The ids checked pair each title with its order: 100_101 for leaving on OT/0101, 200_103
        // for patrol PAT/0103, and 300_ plus the order id for arrivals.
        TecnicoAvisos.revisar(app)
        assertEquals("⏰ Ya es hora de salir · OT/0101", titulo(100_101))
        assertEquals("🚨 Patrullaje asignado · PAT/0103", titulo(200_103))
        assertNull(nm.getNotification(100_102))  // sale en 2 h
        // After clearing everything, a second revisar must post nothing, so alerts already given
        // are remembered within their period.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        TecnicoAvisos.revisar(app)
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun llegadasAlSitioConYSinPortal() {
        // No patrulla: solo el aviso para que registre su llegada.
        estoyEn(104)
        TecnicoAvisos.revisar(app)
        assertEquals("📍 Ya estás en el sitio · OT/0104", titulo(300_104))
        // Patrulla: la llegada se manda en el acto.
        portal.ordenes.first { it.id == 103 }.estado = "en_camino"
        portal.ordenes.add(portal.ordenes.first { it.id == 103 }.copy(id = 106, name = "PAT/0106", lat = 25.80))
        estoyEn(103)
        TecnicoAvisos.revisar(app)
        assertEquals(listOf(103), portal.llegadas.map { it.getInt("order_id") })
        assertEquals("📍 Llegada registrada · PAT/0103", titulo(300_103))
        // Sin portal queda pendiente y se manda en una corrida posterior.
        Servidores.detener("portal")
        // With the portal stopped the arrival is queued under the same notification id; the next
        // revisar sends it, appending 106 after 103.
        estoyEn(106)
        TecnicoAvisos.revisar(app)
        assertEquals("📍 Llegada guardada sin señal · PAT/0106", titulo(300_106))
        portal.arrancar()
        TecnicoAvisos.revisar(app)
        assertEquals(listOf(103, 106), portal.llegadas.map { it.getInt("order_id") })
        // The arrival time is sent as a UTC timestamp ending in Z.
        assertTrue(portal.llegadas[1].getString("cuando").endsWith("Z"))
        assertEquals("📍 Llegada enviada · PAT/0106", titulo(300_106))
    }

    @Test
    fun sosSinPortalQuedaPendienteYSeReintenta() {
        Servidores.detener("portal")
        // mandarSos returns false when the portal cannot be reached.
        assertFalse(TecnicoAvisos.mandarSos(app, motivo = "asalto"))
        portal.arrancar()
        // Two runs after the restart still leave one SOS on the portal, so the queued SOS is sent
        // once and not resent.
        TecnicoAvisos.revisar(app)
        TecnicoAvisos.revisar(app)
        assertEquals(1, portal.sos.size)
        assertTrue(portal.sos[0].getBoolean("abierta"))
        assertEquals("asalto", portal.sos[0].getString("motivo"))
    }

    @Test
    fun elControlSosMandaYTerminaElSos() {
        val a = Ayudas.abrirApp()
        // The first control is the SOS button; each call opens its dialog and presses the positive
        // button, the first sending the SOS and the second ending it.
        fun confirmar() {
            a.controles.getChildAt(0).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        confirmar()
        assertTrue(Ayudas.esperar { ShadowToast.getTextOfLatestToast() == tr("🆘 El portal recibió tu SOS") })
        assertEquals(1, portal.sos.size)
        confirmar()
        // The second confirmation closes the SOS already on the portal.
        assertTrue(Ayudas.esperar { portal.sos[0].optBoolean("abierta") == false })
    }
}
