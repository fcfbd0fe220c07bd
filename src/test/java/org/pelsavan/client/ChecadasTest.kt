/*
 * Robolectric tests that drive Checadas through its UI against substitute servers. They cover a
 * radio check-in inside and outside the geofence, offline queueing and a later retry, PttCola
 * ordering, payroll check-ins online and offline, the shift strip, and gallery photo stamping and
 * cancel. The helpers act as the user and the other apps: tocar presses a control, elegir picks a
 * dialog item, pedido finds a launched request, and fotografiar plays the camera by writing an
 * image to EXTRA_OUTPUT and replying RESULT_OK.
 */
package org.pelsavan.client

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import servidores.Servidores

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChecadasTest {

    /**
     * Point used both for GPS fixes and for the geofence distance check.
     */
    private val oficina = 25.8690 to -97.5027

    /** FileProvider guarda sus raíces en un estático; cada prueba tiene otra carpeta de caché. */
    @Before
    fun olvidarRaices() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as HashMap<*, *>).clear()

    /** jperez entra al portal, el celular se configura y se abre la app. */
    private fun abrir(preguntarTurno: Boolean = false): TecnicoActivity {
        Servidores.iniciar()
        Ayudas.permitirTodo()
        CookieManager.getInstance().setCookie(BuildConfig.API_BASE, Servidores.entrar("jperez", "campo123"))
        var r: TecnicoConfig.Resultado? = null
        // The configuration sync must finish before the activity opens, so the buttons show on the
        // first resume.
        TecnicoConfig.sincronizar(Ayudas.app) { r = it }
        assertTrue(Ayudas.esperar { r != null })
        // Marks the shift question as already asked, so its dialog does not get in the way of the
        // dialogs a test expects.
        if (!preguntarTurno) TecnicoTurno.yaPregunte(Ayudas.app)
        return Ayudas.abrirApp()
    }

    /**
     * Feeds a fix with 10 m accuracy straight into the GPS listener, as if it came from the
     * system.
     */
    private fun ubicar(lat: Double, lon: Double) = PttTurno.GPS.onLocationChanged(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
    })

    private fun tocar(a: TecnicoActivity, texto: String) {
        val b = (0 until a.controles.childCount).map { a.controles.getChildAt(it) }
            .first { it is TextView && it.text == texto }
        assertEquals(View.VISIBLE, b.visibility)
        b.performClick()
    }

    private fun dialogo(): AlertDialog {
        // Waits until the latest dialog is an AlertDialog on screen.
        assertTrue(Ayudas.esperar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Toca la opción que empieza con [texto]; da todas las opciones, en orden. */
    private fun elegir(texto: String): List<String> {
        val lv = dialogo().listView
        // Returns the options in display order, so callers can check which one comes first.
        val ops = (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
        val i = ops.indexOfFirst { it.startsWith(texto) }
        assertTrue("$texto en $ops", i >= 0)
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, lv.adapter.getItemId(i))
        return ops
    }

    private fun pedido(a: TecnicoActivity, codigo: Int): IntentForResult {
        var r: IntentForResult? = null
        assertTrue(Ayudas.esperar {
            // Drains the started requests and keeps the first with the code; any other requests
            // drained here are gone for later calls.
            r = generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.requestCode == codigo }
            r != null
        })
        return r!!
    }

    private fun imagen(color: Int) = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Como la app de cámara: escribe la foto donde se le pidió y responde RESULT_OK. */
    private fun fotografiar(a: TecnicoActivity, codigo: Int) {
        val p = pedido(a, codigo)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, p.intent.action)
        val uri = p.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes a solid-colour JPEG through the content URI the app handed to the camera.
        a.contentResolver.openOutputStream(uri)!!.use { imagen(Color.rgb(40, 160, 220)).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(p.intent, Activity.RESULT_OK, null)
    }

    private fun avisoDice(texto: String) = Ayudas.esperar { ShadowToast.getTextOfLatestToast()?.contains(texto) == true }

    @Test
    fun checadaDeRadioConFotoEnElLugarYRechazoFueraDeEl() {
        val a = abrir()
        ubicar(oficina.first, oficina.second)
        tocar(a, tr("📍 Checar"))
        // Off shift, entry is offered first.
        assertEquals(tr("Entrada"), elegir(tr("Entrada"))[0])
        fotografiar(a, Checadas.CAM_RADIO)
        assertTrue(Ayudas.esperar { Servidores.faro.checadas.size == 1 })
        val c = Servidores.faro.checadas[0]
        assertEquals("entrada", c.getString("tipo"))
        assertEquals("Oficina Matamoros", c.getString("lugar"))
        // A photo long enough to be an encoded image, not an empty field.
        assertTrue(c.getString("foto").length > 1000)
        assertTrue(avisoDice(tr("✅ Checada enviada")))
        assertTrue(PttTurno.enTurno(a))

        // En turno toca la salida primero, y la entrada ya trae su hora de hoy.
        ubicar(oficina.first + 0.03, oficina.second)
        tocar(a, tr("📍 Checar"))
        val ops = elegir(tr("Salida"))
        assertTrue(ops[0].startsWith(tr("Salida")) && ops[1].contains(Regex("\\d:\\d\\d")))
        // The expected distance is computed with the same evaluar call, so the toast text must
        // match it exactly.
        val fuera = PttGeocerca.evaluar(oficina.first + 0.03, oficina.second, 10.0,
            listOf(PttGeocerca.Lugar("Oficina Matamoros", oficina.first, oficina.second, 150.0))).fueraM
        assertTrue(avisoDice(tr("Estás fuera del lugar de trabajo por $fuera m")))
        // Being rejected for location means the camera was never launched.
        assertFalse(generateSequence { shadowOf(a).nextStartedActivityForResult }.any { it.requestCode == Checadas.CAM_RADIO })
        assertEquals(1, Servidores.faro.checadas.size)
        assertTrue(PttTurno.enTurno(a))
    }

    @Test
    fun conFaroCaidoQuedaGuardadaYSeMandaDespues() {
        val a = abrir()
        ubicar(oficina.first, oficina.second)
        // The configuration comes from the network before the server goes down.
        assertTrue(PttChecada.config(a)!!.deRed)
        Servidores.faro.caido = true
        tocar(a, tr("📍 Checar"))
        // With the server down, the check-in falls back to the saved configuration and the title
        // says so.
        assertTrue(dialogo().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains(tr("Sin red: configuración guardada")))
        elegir(tr("Entrada"))
        fotografiar(a, Checadas.CAM_RADIO)
        assertTrue(avisoDice(tr("💾 Checada guardada; se manda al volver la red (pendientes: 1)")))
        assertEquals(1, PttChecada.pendientes(a))
        assertTrue(Servidores.faro.checadas.isEmpty())
        Servidores.faro.caido = false
        // Moves the main clock on 61 s before asking the queue to retry.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        PttChecada.reintentarSiToca(a)
        assertTrue(Ayudas.esperar { Servidores.faro.checadas.size == 1 })
        assertTrue(Ayudas.esperar { PttChecada.pendientes(a) == 0 })
        assertEquals("Oficina Matamoros", Servidores.faro.checadas[0].getString("lugar"))
    }

    @Test
    fun colaEnOrdenRechazadasFueraFalloConservaYViejasSePurgan() {
        val cola = PttCola(Files.createTempDirectory("cola").toFile())
        // Example: keys are times counted back from ahora; 8 * 86_400 is eight days, older than
        // all the others.
        val ahora = 2_000_000_000L
        cola.encolar(PttCola.llave(ahora - 50, "salida"), "d")
        cola.encolar(PttCola.llave(ahora - 8 * 86_400, "entrada"), "vieja")
        cola.encolar(PttCola.llave(ahora - 300, "entrada"), "a")
        cola.encolar(PttCola.llave(ahora - 200, "salida"), "422")
        cola.encolar(PttCola.llave(ahora - 100, "entrada"), "falla")
        val enviadas = ArrayList<String>()
        val quedan = cola.mandar(ahora) {
            enviadas += it
            when (it) { "422" -> PttChecada.clasificar(422 to null); "falla" -> PttChecada.clasificar(null); else -> PttCola.Envio.OK }
        }
        // Sent oldest first: "a", then "422" (rejected, dropped), then "falla" (failed, which
        // stops the run); the eight-day-old entry is never sent, and "d" is left waiting.
        assertEquals(listOf("a", "422", "falla"), enviadas)
        assertEquals(2, quedan)
        // What remains keeps its order: the failed entry, then the newer one.
        assertEquals(listOf("falla", "d"), cola.pendientes().map { it.second })
    }

    @Test
    fun checadaDeNominaConFotoYSinRedSeMandaEnElCicloDeAvisos() {
        val a = abrir()
        tocar(a, tr("🕘 Checador"))
        elegir("Luis")
        assertEquals(tr("Entrada"), elegir(tr("Entrada"))[0])
        elegir(tr(TecnicoChecador.MOTIVOS[0]))
        fotografiar(a, Checadas.CAM_NOMINA)
        assertTrue(Ayudas.esperar { Servidores.portal.checadas.size == 1 })
        val c = Servidores.portal.checadas[0]
        // Employee id expected from the substitute portal's list.
        assertEquals(3, c.getInt("empleado_id"))
        assertEquals(TecnicoChecador.MOTIVOS[0], c.getString("motivo"))
        assertTrue(c.getString("foto").length > 1000)
        assertTrue(avisoDice(tr("✅ Checada registrada")))

        // With the portal stopped, the second check-in is queued on the phone.
        Servidores.detener("portal")
        tocar(a, tr("🕘 Checador"))
        elegir("Luis")
        elegir(tr("Salida"))
        elegir(tr(TecnicoChecador.MOTIVOS[1]))
        fotografiar(a, Checadas.CAM_NOMINA)
        assertTrue(avisoDice(tr("💾 Sin red: checada guardada, se manda sola")))
        Servidores.portal.arrancar()
        // The avisos cycle sends the queued check-in, which arrives with its own "cuando" time and
        // photo.
        TecnicoAvisos.revisar(a)
        assertEquals(2, Servidores.portal.checadas.size)
        val s = Servidores.portal.checadas[1]
        assertEquals("salida", s.getString("tipo"))
        assertTrue(s.has("cuando") && s.getString("foto").length > 1000)
    }

    @Test
    fun abrirYCerrarElTurnoActualizaLaFranja() {
        // The shift question is allowed here, so onResume shows the start dialog.
        val a = abrir(preguntarTurno = true)
        val franja = { abierto: Boolean -> TecnicoTurno.abierto(a) == abierto &&
            (a.checadas.franja.getChildAt(0) as TextView).text == tr(TecnicoTurno.textoFranja(a)) }
        assertEquals(View.VISIBLE, a.checadas.franja.visibility)
        assertTrue(franja(false))
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Answering the question clears tocaPreguntar before the photo is taken.
        assertFalse(TecnicoTurno.tocaPreguntar(a))
        fotografiar(a, Checadas.CAM_TURNO)
        assertTrue(Ayudas.esperar { franja(true) })
        assertEquals("abrir", Servidores.portal.turnos.single().getString("accion"))
        assertTrue(Servidores.portal.turnos[0].getString("foto").isNotEmpty())

        // With the shift open, tapping the strip takes the closing photo.
        a.checadas.franja.performClick()
        fotografiar(a, Checadas.CAM_TURNO)
        assertTrue(Ayudas.esperar { franja(false) })
        assertEquals("cerrar", Servidores.portal.turnos[1].getString("accion"))
    }

    @Test
    fun fotoDeGaleriaVuelveSelladaYCancelarDaNull() {
        val a = abrir()
        var vuelta: Array<Uri>? = null
        var llamadas = 0
        // Counts calls, so the test can check the callback is answered exactly once each time.
        val cb = ValueCallback<Array<Uri>?> { vuelta = it; llamadas++ }
        a.checadas.chromeClient.onShowFileChooser(a.web, cb, null)
        elegir(tr("🖼 Elegir de la galería"))
        val p = pedido(a, Checadas.GALERIA)
        assertEquals(Intent.ACTION_GET_CONTENT, p.intent.action)
        val original = File(a.filesDir, "original.jpg")
        original.outputStream().use { imagen(Color.rgb(230, 200, 40)).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(a).receiveResult(p.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(original)))
        assertTrue(Ayudas.esperar { llamadas == 1 })
        val antes = BitmapFactory.decodeFile(original.path)
        val despues = a.contentResolver.openInputStream(vuelta!!.single())!!.use { BitmapFactory.decodeStream(it) }
        // The stamped copy keeps the original size.
        assertEquals(antes.width to antes.height, despues.width to despues.height)
        fun dif(x: Int, y: Int) = abs(Color.red(antes.getPixel(x, y)) - Color.red(despues.getPixel(x, y)))
        // Near the bottom the red channel differs by more than 60, so the stamp is there; near the
        // top it stays within 20.
        assertTrue(dif(200, antes.height - 3) > 60)
        assertTrue(dif(200, 5) < 20)

        a.checadas.chromeClient.onShowFileChooser(a.web, cb, null)
        // Cancelling the chooser dialog answers the callback with null, making a second call.
        dialogo().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, llamadas)
        assertNull(vuelta)
    }
}
