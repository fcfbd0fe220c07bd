/*
 * Builds and refreshes the radio panel: a status line with a push-to-talk button, chips for
 * channel, target, own state and retry, an SOS banner and the team list. State changes from
 * RadioService arrive between onStart and onStop, and SOS notices from PttTurno arrive between
 * onResume and onPause. Each change goes through pintar, which hides the whole panel when the
 * phone has no radio. The volume keys act as a second push-to-talk button while the radio is
 * connected.
 */
package org.pelsavan.client

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/** Panel de la radio de TecnicoActivity (visible mientras RadioService.tieneRadio). */
internal class PanelRadio(private val a: TecnicoActivity) {
    private val p by lazy { Tema.paleta(a) }
    private fun dp(v: Float) = Tema.dp(a, v)
    /**
     * Short alias for WRAP_CONTENT, used in every layout here.
     */
    private val envolver = LinearLayout.LayoutParams.WRAP_CONTENT

    val estadoTx by lazy { TextView(a).apply { setTextColor(p.text); setTypeface(typeface, Typeface.BOLD) } }
    /** Apretado abre el micrófono; al soltar (o cancelar) lo cierra. */
    val boton by lazy {
        TextView(a).apply {
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(18f), 0, dp(18f), 0)
            // Press opens the mic and release or cancel closes it; the listener returns true so it
            // receives the whole gesture.
            setOnTouchListener { _, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> RadioService.hablar(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> RadioService.hablar(false)
                }
                true
            }
            // Accesibilidad (toque de TalkBack): alterna.
            setOnClickListener { RadioService.hablar(!RadioService.estado.hablando) }
        }
    }
    private val canalTx by lazy { chip { elegirCanal() } }
    private val destinoTx by lazy { chip { elegirDestino() } }
    private val turnoTx by lazy { chip { elegirEstado() } }
    private val reintentarTx by lazy {
        // Repaints right away so the chip's visibility reflects the paused state after the retry.
        chip { RadioService.reintentar(a); pintar(RadioService.estado) }.apply { text = tr("🔄 Reintentar radio") }
    }
    val sosTx by lazy {
        TextView(a).apply {
            visibility = View.GONE
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(8f), dp(6f), dp(8f), dp(6f))
            // Tapping the banner dismisses it until the next SOS.
            setOnClickListener { visibility = View.GONE }
        }
    }
    val equipoTx by lazy {
        TextView(a).apply {
            setTextColor(p.muted)
            textSize = 12f
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(4f), 0, 0)
            // Each tap switches between three lines and unlimited lines, expanding or collapsing
            // the team list.
            setOnClickListener { maxLines = if (maxLines == 3) Int.MAX_VALUE else 3 }
        }
    }

    /**
     * Top row: the status takes the leftover width (weight 1) and the button keeps a fixed 44 dp
     * height; the chips scroll sideways.
     */
    val vista by lazy {
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
            setBackgroundColor(p.surface)
            addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(estadoTx, LinearLayout.LayoutParams(0, envolver, 1f))
                addView(boton, LinearLayout.LayoutParams(envolver, dp(44f)))
            })
            val chips = LinearLayout(a)
            listOf(canalTx, destinoTx, turnoTx, reintentarTx).forEach { chips.addView(it) }
            addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(chips) })
            addView(sosTx)
            addView(equipoTx)
        }
    }

    /**
     * Kept in a field so onStart and onStop pass the same object to the service.
     */
    private val oyente: (RadioService.Estado) -> Unit = { pintar(it) }
    /**
     * Hops to the UI thread before touching the banner.
     */
    private val oyenteSos: (String, Boolean) -> Unit = { t, u -> a.runOnUiThread { mostrarSos(t, u) } }

    fun onStart() = RadioService.escuchar(oyente)
    fun onStop() = RadioService.dejarDeEscuchar(oyente)
    fun onResume() {
        // Set on every resume so SOS notices reach this panel while it is on screen.
        PttTurno.oyenteSos = oyenteSos
        pintar(RadioService.estado)
    }
    fun onPause() {
        // Cleared only if it is still this panel's listener, so one set by someone else is left
        // alone.
        if (PttTurno.oyenteSos === oyenteSos) PttTurno.oyenteSos = null
    }
    fun intent(intent: Intent?) {
        // The SOS banner is shown as urgent when the text starts with SOS_MARCA.
        intent?.getStringExtra(PttTurno.EXTRA_SOS)?.let { mostrarSos(it, it.startsWith(PttTurno.SOS_MARCA)) }
    }

    /** Teclas de volumen como PTT; true si se consumió. */
    fun tecla(abajo: Boolean, event: KeyEvent): Boolean {
        // Only the two volume keys are handled; every other key goes back to the activity.
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        // Without a connected service the key is not consumed, so the volume changes as usual.
        val s = RadioService.instancia?.takeIf { RadioService.estado.conectado } ?: return false
        // On press the repeat count is passed along; the release sends only the source.
        if (abajo) s.botonFisico(true, event.repeatCount, RadioService.FUENTE_TECLA_APP)
        else s.botonFisico(false, fuente = RadioService.FUENTE_TECLA_APP)
        return true
    }

    private fun chip(accion: () -> Unit) = TextView(a).apply {
        setTextColor(p.text)
        textSize = 13f
        setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
        background = Tema.tocable(Tema.redondo(p.chip, dp(14f).toFloat()), p.line)
        // The end and top margins space out chips that sit side by side or wrap under each other.
        layoutParams = LinearLayout.LayoutParams(envolver, envolver).apply { marginEnd = dp(6f); topMargin = dp(6f) }
        setOnClickListener { accion() }
    }

    private fun pintar(e: RadioService.Estado) {
        val hay = RadioService.tieneRadio(a)
        vista.visibility = if (hay) View.VISIBLE else View.GONE
        // With no radio, only the hidden panel is updated.
        if (!hay) return
        estadoTx.text = e.texto
        boton.text = tr(if (e.hablando) "🔴 Al aire" else "🎙 Hablar")
        // The button is disabled and drawn in the off colour while disconnected.
        boton.isEnabled = e.conectado
        boton.setTextColor(if (e.conectado) p.pttFg else p.text)
        boton.background = Tema.redondo(if (e.conectado) p.ptt else p.pttApagado, dp(22f).toFloat())
        // The channel shown is the live one, then the chosen one, then the word "Canal".
        canalTx.text = "📻 ${e.canal ?: RadioService.canalElegido(a).ifEmpty { tr("Canal") }} ▾"
        destinoTx.text = tr(e.destino) + " ▾"
        turnoTx.text = PttTurno.etiqueta(PttTurno.estado(a)) + " ▾"
        // The retry chip appears only while the radio is paused.
        reintentarTx.visibility = if (RadioService.pausada(a)) View.VISIBLE else View.GONE
        val equipo = RadioService.instancia?.equipo().orEmpty()
        // One line per team member: the pair's first and second values and a label for the third
        // value's state, which may be null.
        equipoTx.text = equipo.joinToString("\n") { "${it.first} · ${it.second} · ${PttTurno.etiqueta(it.third?.estado)}" }
        equipoTx.visibility = if (equipo.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun mostrarSos(texto: String, urgente: Boolean) {
        sosTx.text = tr(texto)
        sosTx.setBackgroundColor(if (urgente) Tema.SOS else p.okBg)
        sosTx.setTextColor(if (urgente) Color.WHITE else p.okTx)
        sosTx.visibility = View.VISIBLE
    }

    private fun lista(titulo: String, items: List<String>, elegir: (Int) -> Unit) {
        // No dialog is opened on an activity that is finishing.
        if (a.isFinishing) return
        AlertDialog.Builder(a).setTitle(titulo).setItems(items.toTypedArray()) { _, i -> elegir(i) }.show()
    }

    private fun elegirCanal() {
        // Reads the channels when it runs, so after a refresh the list shows the updated
        // permissions.
        val mostrar = {
            val canales = RadioService.canales(a)
            val actual = RadioService.canalElegido(a)
            lista(tr("Canal de radio"), canales.map { if (it.equals(actual, true)) "✓ $it" else it }) {
                // The index maps into the list captured when the dialog opened.
                RadioService.cambiarCanal(a, canales[it])
            }
        }
        val s = RadioService.instancia
        // With a running service the permitted channels are refreshed first; without one, the
        // stored list is shown directly.
        if (s != null) s.refrescarCanalesPermitidos(mostrar) else mostrar()
    }

    /** A quién va la voz: todo el canal, la Central o una persona (+ Central). */
    internal fun elegirDestino() {
        // Needs a running service; without one the tap does nothing.
        val s = RadioService.instancia ?: return
        // People are deduplicated by the pair's second value and sorted by display name, ignoring
        // case.
        val gente = s.conectados().map { it.second }.distinct()
            .sortedWith(compareBy(OrdenSinMayusculas()) { RadioService.nombreVisible(it) })
        val nombres = listOf(tr(RadioService.DESTINO_CANAL), tr("🎧 Central")) + gente.map { RadioService.nombreVisible(it) }
        lista(tr("¿A quién le hablas?"), nombres) {
            // Position 0 means the whole channel (null), 1 the central station, and the rest index
            // into gente offset by 2; with gente [x, y], item 3 picks y.
            s.elegirDestino(when (it) { 0 -> null; 1 -> RadioService.NOMBRE_CENTRAL; else -> gente[it - 2] })
        }
    }

    private fun elegirEstado() {
        lista(tr("Tu estado"), PttTurno.ELEGIBLES.map { PttTurno.etiqueta(it) }) {
            PttTurno.ponerEstado(a, PttTurno.ELEGIBLES[it])
            // Repaints at once so the state chip shows the new choice.
            pintar(RadioService.estado)
        }
    }
}
