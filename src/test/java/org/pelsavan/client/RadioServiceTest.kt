/*
 * Exercises RadioService end to end against the substitute Mumble and portal servers from
 * Servidores: connecting, channel switching and the status text, push-to-talk from every source
 * with its talk limit, private whispers, SOS relays, certificate pinning and the LAN fallback.
 * Each test starts a fresh service through arrancar, which destroys any previous one and stores
 * the config in default preferences before create and startCommand. Time-dependent behaviour is
 * driven by idling the main looper for a given span, so the service's timers fire only when pasar
 * advances the clock.
 */
package org.pelsavan.client

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import se.lublin.humla.model.TalkState
import se.lublin.humla.model.WhisperTarget
import se.lublin.humla.protobuf.Mumble
import servidores.Servidores

/** La radio contra el Mumble sustituto: conexión, PTT, topes, privados, SOS, certificados y LAN. */
@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    /**
     * Main-looper shadow: idle runs posted work, and idleFor also advances the looper clock, which
     * is how the talk limits and retry delays are reached.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(Ayudas.app)
    /**
     * Controller of the running service, kept so despues can destroy it and arrancar can replace
     * it, so that no two services are alive across tests.
     */
    private var ctl: ServiceController<RadioService>? = null

    @Before fun antes() {
        Locale.setDefault(Locale("es", "MX"))
        Servidores.iniciar()
        Ayudas.permitirTodo()
    }

    @After fun despues() { ctl?.destroy() }

    /**
     * Finds the technician with the given login in the fixture data and returns its unit's radio
     * config; the toString round trip makes an independent copy, so callers can put fields without
     * touching Servidores.datos. An unknown login makes first throw NoSuchElementException.
     */
    private fun radioDe(login: String): JSONObject = JSONObject(Servidores.datos.getJSONArray("tecnicos").let { t ->
        (0 until t.length()).map { t.getJSONObject(it) }.first { it.getString("login") == login }
    }.getJSONObject("unidad").getJSONObject("radio").toString())

    /**
     * A null cfg keeps whatever radio config is already stored; after start id 1 the main looper
     * is drained so startup work runs before the caller inspects the service.
     */
    private fun arrancar(cfg: JSONObject? = null): RadioService {
        ctl?.destroy()
        cfg?.let { prefs.edit().putString(RadioService.KEY_RADIO, it.toString()).apply() }
        ctl = Robolectric.buildService(RadioService::class.java).create().startCommand(0, 1)
        main.idle()
        return ctl!!.get()
    }

    /**
     * Waits up to 20 s for the static state to report connected and fails the test if it never
     * does.
     */
    private fun conectar() = assertTrue(Ayudas.esperar(20_000) { RadioService.estado.conectado })
    /**
     * This device appears on the server under the username from the fixture config, unidad07.
     */
    private fun yo() = Servidores.mumble.usuarios.first { it.name == "unidad07" }
    private fun canal(n: String) = Servidores.mumble.raiz.subchannels.first { it.name == n }
    private fun habla() = yo().talkState
    private fun texto() = RadioService.estado.texto
    private fun pasar(ms: Long) = main.idleFor(ms, TimeUnit.MILLISECONDS)
    private fun tocar(v: View, accion: Int) {
        // Synthesises one touch event at (5, 5) inside the view, using the current uptime for both
        // down time and event time.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), accion, 5f, 5f, 0))
        main.idle()
    }
    /**
     * Title of the notification with id 7301 as posted on the shadow NotificationManager, or null
     * when none is posted.
     */
    private fun sos() = shadowOf(Ayudas.app.getSystemService(NotificationManager::class.java))
        .getNotification(7301)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun conectaConLaConfigDelPortalHablaYRespetaElTope() {
        // Logs in on the portal as jperez and copies the session cookie into CookieManager for
        // API_BASE, where sincronizar expects to find the session.
        CookieManager.getInstance().setCookie(BuildConfig.API_BASE, Servidores.entrar("jperez", "campo123"))
        var r: TecnicoConfig.Resultado? = null
        TecnicoConfig.sincronizar(Ayudas.app) { r = it }
        assertTrue(Ayudas.esperar { r != null } && r is TecnicoConfig.Resultado.Ok)
        // The stored channel preference; the assertion after connecting expects the service to
        // join it.
        prefs.edit().putString(RadioService.KEY_CANAL, "Patrulla").apply()
        val s = arrancar()
        conectar()
        assertEquals("Patrulla", yo().canal.name)
        val u12 = Servidores.mumble.usuario("unidad12", canal("Patrulla"))
        main.idle()
        // The count excludes this device: with only unidad12 added beside it in Patrulla the text
        // reads 1 more.
        assertEquals("📻 Patrulla ▾ · 1 más conectados", texto())
        RadioService.cambiarCanal(Ayudas.app, "General")
        main.idle()
        // despacho cuenta, la grabadora no.
        assertEquals("General", yo().canal.name)
        assertEquals("📻 General ▾ · 1 más conectados", texto())

        // While someone else talks, the status text names them instead of the channel line;
        // PASSIVE ends that.
        Servidores.mumble.hablar(u12, TalkState.TALKING); main.idle()
        assertEquals("🔊 Habla: Unidad12", texto())
        Servidores.mumble.hablar(u12, TalkState.PASSIVE); main.idle()

        // El botón de la notificación alterna.
        val alternar = Intent(Ayudas.app, RadioService::class.java).setAction(RadioService.ACTION_ALTERNAR)
        // Each ACTION_ALTERNAR start flips transmission, so two starts go TALKING and then back to
        // PASSIVE; the start ids only need to differ.
        s.onStartCommand(alternar, 0, 2); main.idle()
        assertEquals(TalkState.TALKING, habla())
        s.onStartCommand(alternar, 0, 3); main.idle()
        assertEquals(TalkState.PASSIVE, habla())

        // Pantalla: tope de 60 s; luego una fuente no deliberada queda bloqueada 3 s.
        RadioService.hablar(true); pasar(59_000)
        assertEquals(TalkState.TALKING, habla())
        pasar(2_000)
        assertEquals(TalkState.PASSIVE, habla())
        assertTrue(yo().comment!!.startsWith("⏱ corte"))
        // A hardware press within 3 s of the cut is ignored; after 3.1 s the same press opens the
        // mic again.
        s.botonFisico(true, 0, "botón PTT"); main.idle()
        assertEquals(TalkState.PASSIVE, habla())
        pasar(3_100)
        s.botonFisico(true, 0, "botón PTT"); main.idle()
        assertEquals(TalkState.TALKING, habla())
        // Botón PTT: tope de 30 s.
        pasar(29_000)
        assertEquals(TalkState.TALKING, habla())
        pasar(2_000)
        assertEquals(TalkState.PASSIVE, habla())
        // Releasing and pressing again right after the cut still falls inside the 3 s block, so a
        // quick re-press cannot reopen the mic.
        s.botonFisico(false); s.botonFisico(true, 0, "botón PTT"); main.idle()
        assertEquals(TalkState.PASSIVE, habla())
        pasar(3_100)
        s.botonFisico(true, 0, "botón PTT"); main.idle()
        assertEquals(TalkState.TALKING, habla())
    }

    @Test
    fun panelTeclasPrivadoYSos() {
        // Starts with jperez's radio config; unidad12 joins General and unidad15 Patrulla so the
        // panel shows people in two channels.
        arrancar(radioDe("jperez"))
        conectar()
        val mum = Servidores.mumble
        val u12 = mum.usuario("unidad12", canal("General"))
        mum.usuario("unidad15", canal("Patrulla"))
        main.idle()
        val a = Ayudas.abrirApp()
        main.idle()
        val panel = a.radio
        assertEquals(View.VISIBLE, panel.vista.visibility)
        assertTrue(panel.boton.isEnabled)
        assertTrue(panel.equipoTx.text.contains("Unidad12 · General · ⚪ Sin estado"))

        // Botón de hablar: apretado abre, al soltar cierra.
        tocar(panel.boton, MotionEvent.ACTION_DOWN)
        assertEquals(TalkState.TALKING, habla())
        assertEquals("🔴 Al aire", panel.boton.text.toString())
        tocar(panel.boton, MotionEvent.ACTION_UP)
        assertEquals(TalkState.PASSIVE, habla())

        // Tecla de volumen con la app al frente.
        val arriba = KeyEvent.KEYCODE_VOLUME_UP
        // onKeyDown returns true for a volume key it uses as PTT and false for an unrelated key,
        // leaving normal key handling alone.
        assertTrue(a.onKeyDown(arriba, KeyEvent(KeyEvent.ACTION_DOWN, arriba)))
        main.idle()
        assertEquals(TalkState.TALKING, habla())
        pasar(600)
        assertTrue(a.onKeyUp(arriba, KeyEvent(KeyEvent.ACTION_UP, arriba)))
        main.idle()
        assertEquals(TalkState.PASSIVE, habla())
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))

        // Privado elegido en el panel: a esa persona + Central + grabadoras, nadie más.
        panel.elegirDestino()
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Destination order: whole channel, Central, then connected people by name; recorders and
        // this device are not offered.
        assertEquals(listOf("📢 Todo el canal", "🎧 Central", "Despacho", "Unidad12", "Unidad15"),
            (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() })
        // Index 3 is Unidad12 in the list above.
        lv.performItemClick(lv.adapter.getView(3, null, lv), 3, 3)
        main.idle()
        assertEquals("🔒 Unidad12 (+ Central)", RadioService.estado.destino)
        tocar(panel.boton, MotionEvent.ACTION_DOWN)
        assertEquals(TalkState.WHISPERING, habla())
        // The whisper must reach exactly unidad12, despacho and grab_1; each entry in susurros
        // pairs the sender session with its target sessions.
        val esperados = setOf("unidad12", "despacho", "grab_1").map { n -> mum.usuarios.first { it.name == n }.session }.toSet()
        assertEquals(yo().session to esperados, mum.susurros.last())
        // Volver a apretar antes de regresar al canal no agota los destinos del servidor (30).
        repeat(31) { tocar(panel.boton, MotionEvent.ACTION_UP); pasar(100); tocar(panel.boton, MotionEvent.ACTION_DOWN) }
        assertEquals(TalkState.WHISPERING, habla())
        tocar(panel.boton, MotionEvent.ACTION_UP)
        // One second after release the destination falls back to the whole channel.
        pasar(1_000)
        assertEquals(RadioService.DESTINO_CANAL, RadioService.estado.destino)

        // Sin destino en el servidor el privado no abre el micrófono a todo el canal.
        val s = RadioService.instancia!!
        // Fills all 30 whisper target slots with empty targets, leaving none for the next private.
        val ocupados = (1..30).map { s.registerWhisperTarget(object : WhisperTarget {
            override fun createTarget() = Mumble.VoiceTarget.Target.newBuilder().build()
            override fun getName() = "" }) }
        s.elegirDestino("unidad12")
        tocar(panel.boton, MotionEvent.ACTION_DOWN)
        assertEquals(TalkState.PASSIVE, habla())
        assertEquals("📻 No se pudo armar el privado a Unidad12", texto())
        tocar(panel.boton, MotionEvent.ACTION_UP)
        // Frees the 30 slots so later steps can whisper again.
        ocupados.forEach { s.unregisterWhisperTarget(it) }

        // SOS de un compañero: notificación y aviso rojo; el fin lo quita.
        mum.texto(u12, "🆘 SOS de Unidad12"); main.idle()
        assertEquals("🆘 SOS en tu equipo", sos())
        assertEquals(View.VISIBLE, panel.sosTx.visibility)
        assertEquals("🆘 SOS de Unidad12", panel.sosTx.text.toString())
        mum.texto(u12, "✅ SOS terminado — Unidad12 está bien."); main.idle()
        assertEquals("SOS terminado", sos())
        assertTrue(panel.sosTx.text.startsWith("✅ SOS terminado"))

        // La persona se fue: el privado no abre.
        mum.salir(u12); main.idle()
        RadioService.instancia!!.elegirDestino("unidad12")
        tocar(panel.boton, MotionEvent.ACTION_DOWN)
        assertEquals(TalkState.PASSIVE, habla())
        assertEquals("📻 Unidad12 no está conectado a la radio", texto())
        tocar(panel.boton, MotionEvent.ACTION_UP)
    }

    @Test
    fun certificadoFijadoTofuYLan() {
        // Huella fijada que no es la del servidor: se rechaza y no reintenta.
        arrancar(radioDe("jperez").put("tofu", false).put("cert_sha256", "00".repeat(32)))
        // Even after 40 s of looper time the device has not appeared on the server and no trust
        // store file exists.
        pasar(40_000)
        assertFalse(RadioService.estado.conectado)
        assertTrue(Servidores.mumble.usuarios.none { it.name == "unidad07" })
        assertFalse(File(Ayudas.app.filesDir, RadioService.ARCHIVO_ALMACEN).exists())

        // TOFU: la primera huella se guarda y el reintento entra.
        arrancar(radioDe("jperez"))
        // Expected pin: lower-case hex SHA-256 of the server certificate's encoded form, two
        // digits per byte, 64 characters in all.
        val huella = MessageDigest.getInstance("SHA-256").digest(Servidores.mumble.certificado.encoded)
            .joinToString("") { "%02x".format(it) }
        assertEquals(huella, RadioService.leerConfig(Ayudas.app)?.optString("cert_sha256"))
        // The first attempt only records the fingerprint and stays disconnected; the retry then
        // connects with it.
        assertFalse(RadioService.estado.conectado)
        conectar()

        // Tras un error de conexión el siguiente intento va a lan_host.
        prefs.edit().putBoolean("tecnico_radio_lan", false).apply()
        arrancar(RadioService.leerConfig(Ayudas.app)!!.put("host", "127.0.0.9").put("lan_host", "127.0.0.1"))
        assertFalse(RadioService.estado.conectado)
        // Still disconnected at 14 s and connected by 16 s: the switch to lan_host comes after a
        // retry delay between those marks.
        pasar(14_000)
        assertFalse(RadioService.estado.conectado)
        pasar(2_000)
        assertTrue(RadioService.estado.conectado)
        assertTrue(prefs.getBoolean("tecnico_radio_lan", false))
    }
}
