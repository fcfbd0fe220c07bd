/*
 * Checks, under Robolectric, how the client reacts to device-level settings and failures. The
 * default locale picks the language of status strings, the menu flips and stores night mode, a
 * crash is recorded and pauses the radio, and the permissions guide recomputes its checklist on
 * resume. Tests drive real activities or static entry points and read results back through
 * Robolectric shadows, shared preferences or files, so they depend on the state Ayudas prepares.
 */
package org.pelsavan.client

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdiomaTemaTest {

    @Test
    fun conElCelularEnInglesSeTraduceDelAsset() {
        // The default locale is process-wide, so it is saved here and restored in finally;
        // otherwise later tests in the same JVM would run in English.
        val antes = Locale.getDefault()
        try {
            Locale.setDefault(Locale.ENGLISH)
            // Estado is built fresh after each locale change, so the assertions require its text
            // to follow the locale in effect when it is created, not when the class was first
            // loaded.
            assertEquals("📻 Radio disconnected", RadioService.Estado().texto)
            assertEquals("🟢 Available", PttTurno.etiqueta(PttTurno.DISPONIBLE))
            assertEquals("🔊 Talking: Ana López", tr("🔊 Habla: Ana López"))
            // A regional Spanish locale (es-MX) is expected to give the Spanish originals back
            // untouched.
            Locale.setDefault(Locale("es", "MX"))
            assertEquals("📻 Radio desconectada", RadioService.Estado().texto)
            assertEquals("🟢 Disponible", PttTurno.etiqueta(PttTurno.DISPONIBLE))
        } finally {
            Locale.setDefault(antes)
        }
    }

    @Test
    fun elMenuAlternaElTemaYAbreEstadoYPermisos() {
        val a = Ayudas.abrirApp()
        // Discards whatever activity opening the app started, so the later nextStartedActivity
        // reads only see launches caused by the menu items.
        shadowOf(a).nextStartedActivity
        val oscuroAntes = Tema.oscuro(a)
        shadowOf(a).clickMenuItem(TecnicoActivity.MENU_TEMA)
        // The expected mode is the opposite of the current theme: dark before the click gives
        // MODE_NIGHT_NO, light gives MODE_NIGHT_YES.
        val esperado = if (oscuroAntes) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        assertEquals(esperado, AppCompatDelegate.getDefaultNightMode())
        // Tema.aplicar lee la elección guardada al arrancar la app.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Resetting to FOLLOW_SYSTEM first proves aplicar restores the choice from storage rather
        // than the mode simply staying as the click left it.
        Tema.aplicar(a)
        assertEquals(esperado, AppCompatDelegate.getDefaultNightMode())
        shadowOf(a).clickMenuItem(TecnicoActivity.MENU_ESTADO)
        assertEquals(StatusActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        shadowOf(a).clickMenuItem(TecnicoActivity.MENU_PERMISOS)
        assertEquals(TecnicoPermisosActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun unFalloGuardaElErrorYPausaLaRadioHastaReintentar() {
        val app = Ayudas.app
        Ayudas.permitirTodo()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(RadioService.KEY_RADIO, """{"host":"127.0.0.1","port":64738,"username":"u"}""").commit()
        // El manejador que MainApplication.onCreate dejó puesto.
        try {
            // Calls the process default handler directly instead of throwing, so the test thread
            // survives; the catch absorbs anything the handler itself throws, since only its side
            // effects are checked.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("falla de prueba"))
        } catch (_: Throwable) {
        }
        assertTrue(File(app.filesDir, MainApplication.ARCHIVO_ERROR).readText().contains("falla de prueba"))
        assertTrue(RadioService.pausada(app))
        // Called once and its result ignored, so the next read reports only requests made after
        // this point.
        Ayudas.serviciosPedidos()
        // While paused, iniciar must request nothing; reintentar clears the pause and requests
        // exactly RadioService.
        RadioService.iniciar(app)
        assertTrue(Ayudas.serviciosPedidos().isEmpty())
        RadioService.reintentar(app)
        assertEquals(setOf(RadioService::class.java.name), Ayudas.serviciosPedidos())
    }

    @Test
    fun laGuiaMuestraLoQueFaltaYHabilitaContinuar() {
        val ctl = Robolectric.buildActivity(TecnicoPermisosActivity::class.java).setup()
        val textos = textos(ctl.get().window.decorView)
        // Without granted permissions the guide lists location as a failed step marked with ❌.
        assertTrue(textos.any { it.startsWith("❌") && it.contains("Ubicación") })
        // The continue button is taken as the last Button in view order, so placing another button
        // after it would break this lookup.
        val continuar = botones(ctl.get().window.decorView).last()
        assertFalse(continuar.isEnabled)
        assertEquals("Faltan pasos obligatorios", continuar.text.toString())
        Ayudas.permitirTodo()
        // Pausing and resuming is what makes the guide re-check permissions; the same button
        // object is expected to be updated in place.
        ctl.pause().resume()
        assertTrue(continuar.isEnabled)
        assertEquals("Continuar", continuar.text.toString())
        assertFalse(textos(ctl.get().window.decorView).any { it.startsWith("❌") })
    }

    /**
     * Pre-order, depth-first walk of the view tree: the view itself, then each child's subtree in
     * index order; a leaf yields a one-element list.
     */
    private fun vistas(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    private fun textos(v: View) = vistas(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun botones(v: View) = vistas(v).filterIsInstance<Button>()
}
