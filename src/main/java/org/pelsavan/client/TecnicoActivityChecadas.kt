/*
 * Runs the photo-backed check-ins started from the activity: a radio check-in limited by location,
 * a payroll check-in for a chosen employee, opening and closing a shift, and photo uploads
 * requested by the web portal. Each flow shows dialogs, then launches the camera or gallery with
 * its own request code, and resultado picks the flow back up by that code when the activity
 * reports the result. Check data waiting on a photo is parked with guardarEnCamara and taken back
 * with sacarDeCamara, and the portal's callback waits in retorno until devolver answers it.
 * Network and file work goes through fondo on one shared background thread, and its results are
 * applied on the main thread.
 */
package org.pelsavan.client

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import java.io.File
import java.util.concurrent.Executors

import org.json.JSONObject

/** Checadas con foto, turno y fotos del portal de TecnicoActivity. */
@Suppress("DEPRECATION")
internal class Checadas(private val a: TecnicoActivity) {
    /**
     * Custom getter, so the palette is fetched again on every use instead of being kept.
     */
    private val p get() = Tema.paleta(a)
    private val textoFranja by lazy {
        // Vertical padding is half the horizontal: 12 dp at the sides, 6 dp above and below.
        TextView(a).apply { setTypeface(typeface, Typeface.BOLD); Tema.dp(a, 12f).let { setPadding(it, it / 2, it, it / 2) } }
    }

    /** Franja del turno, arriba. */
    val franja by lazy {
        LinearLayout(a).apply {
            // Stays hidden until pintarFranja finds a shift text to show.
            visibility = View.GONE
            addView(textoFranja, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Tapping takes the shift photo; resultado then opens or closes the shift depending on
            // the state at that moment.
            setOnClickListener { camara(CAM_TURNO, archivo("turno.jpg")) }
        }
    }
    /**
     * Both are set by agregarControles, and onResume reads them, so agregarControles has to run
     * before the first onResume.
     */
    private lateinit var checar: TextView
    private lateinit var checador: TextView
    /** Respuesta pendiente al selector de archivos del portal y la foto que se le está tomando. */
    private var retorno: ValueCallback<Array<Uri>>? = null
    /**
     * File the camera writes for a portal upload; the CAM_WEB branch of resultado reads it back.
     */
    private var fotoWeb: File? = null

    /**
     * Answers the portal's file inputs with a choice between taking a photo and picking one from
     * the gallery.
     */
    val chromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(w: WebView?, cb: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
            // A chooser still waiting gets null before the new callback is stored, so only one
            // callback is held at a time.
            devolver(null)
            retorno = cb
            AlertDialog.Builder(a).setTitle(tr("Subir foto"))
                .setItems(arrayOf(tr("📷 Tomar foto"), tr("🖼 Elegir de la galería"))) { _, i ->
                    if (i == 0) camara(CAM_WEB, nuevo("portal").also { fotoWeb = it })
                    else lanzar(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), GALERIA)
                }
                .setOnCancelListener { devolver(null) }.show()
            // Returning true tells the WebView the app will deliver the result through the
            // callback later.
            return true
        }
    }

    fun agregarControles(fila: LinearLayout) {
        // Both buttons start hidden or shown by onResume, which checks the radio and the payroll
        // configuration.
        checar = a.control(fila, tr("📍 Checar"), p.primario, p.sobrePrimario) { checarRadio() }
        checador = a.control(fila, tr("🕘 Checador"), p.primario, p.sobrePrimario) { checarNomina() }
    }

    fun onResume() {
        // Visibility is worked out again on each resume, so configuration changes made elsewhere
        // show up when the user returns.
        checar.visibility = if (RadioService.tieneRadio(a)) View.VISIBLE else View.GONE
        checador.visibility = if (TecnicoConfig.estaConfigurada(a)) View.VISIBLE else View.GONE
        // Paints from stored state at once, before the background query refreshes it.
        pintarFranja()
        // No shift text means this phone has no shift feature, so the server query is skipped.
        if (TecnicoTurno.textoFranja(a) == null) return
        fondo({ TecnicoTurno.consultar(a) }) {
            pintarFranja()
            if (!TecnicoTurno.abierto(a) && TecnicoTurno.tocaPreguntar(a)) {
                // Marked as asked before the dialog opens, so later resumes don't ask again even
                // if the dialog is dismissed.
                TecnicoTurno.yaPregunte(a)
                AlertDialog.Builder(a).setTitle(tr("Turno")).setMessage(tr("¿Iniciar tu turno ahora?"))
                    .setPositiveButton(tr("Iniciar")) { _, _ -> camara(CAM_TURNO, archivo("turno.jpg")) }
                    .setNegativeButton(tr("Ahora no"), null).show()
            }
        }
    }

    private fun pintarFranja() {
        val t = TecnicoTurno.textoFranja(a)
        // A null text hides the strip; the colours below still update so it is ready if the text
        // shows up later.
        franja.visibility = if (t == null) View.GONE else View.VISIBLE
        val abierto = TecnicoTurno.abierto(a)
        franja.setBackgroundColor(if (abierto) p.okBg else p.warnBg)
        textoFranja.setTextColor(if (abierto) p.okTx else p.warnTx)
        textoFranja.text = tr(t)
    }

    // ── Checada de la radio ──
    private fun checarRadio() = fondo({ PttChecada.config(a) }) { cfg ->
        if (cfg == null) return@fondo aviso(tr("La radio no está configurada"))
        // The type offered first is the one that would flip the current radio shift: exit while on
        // shift, entry otherwise.
        val toca = if (PttTurno.enTurno(a)) PttChecada.SALIDA else PttChecada.ENTRADA
        // When the configuration did not come from the network, the title gets a second line
        // saying the saved one is in use.
        val titulo = tr("¿Entrada o salida?") + if (cfg.deRed) "" else "\n" + tr("Sin red: configuración guardada")
        checarTipo(toca, cfg.entradaHoy, cfg.salidaHoy, titulo) { tipo ->
            fondo({ PttChecada.ubicacionFresca(a, 15_000L) }) { loc ->
                if (cfg.exigeLugar) {
                    // With a required location, a missing fix blocks the check-in outright.
                    if (loc == null) return@fondo aviso(tr("Sin ubicación no se puede checar aquí"))
                    val g = PttGeocerca.evaluar(loc.latitude, loc.longitude, loc.accuracy.toDouble(), cfg.lugares)
                    // Outside the geofence the toast shows the distance, or "?" when evaluar
                    // reports none.
                    if (!g.dentro) return@fondo aviso(tr("Estás fuera del lugar de trabajo por ${g.fueraM ?: "?"} m"))
                }
                // Without a required photo the check-in is registered at once; otherwise it is
                // parked and the CAM_RADIO result completes it.
                val ch = PttChecada.armar(a, tipo, loc, cfg)
                if (!cfg.exigeFoto) return@fondo registrarRadio(ch, null)
                PttChecada.guardarEnCamara(a, ch)
                camara(CAM_RADIO, PttChecada.archivoFoto(a))
            }
        }
    }

    /** Elige entrada o salida, la que toca primero, con las horas de hoy. */
    private fun checarTipo(toca: String, entradaHoy: String?, salidaHoy: String?, titulo: String, elegido: (String) -> Unit) {
        // Example: with entradaHoy "08:15" the label is tr("Entrada") followed by " · " and
        // tr("hoy a las 08:15"); with null it is just tr("Entrada").
        fun etiqueta(nombre: String, hoy: String?) = tr(nombre) + (hoy?.let { " · " + tr("hoy a las $it") } ?: "")
        val tipos = listOf(PttChecada.ENTRADA to etiqueta("Entrada", entradaHoy), PttChecada.SALIDA to etiqueta("Salida", salidaHoy))
            .sortedWith(OrdenPrimeroElQueToca(toca))
        // The picked position is mapped back through the sorted pairs, so the reordering never
        // changes which type is sent.
        elegir(titulo, tipos.map { it.second }) { elegido(tipos[it].first) }
    }

    private fun registrarRadio(ch: JSONObject, foto: Uri?) {
        val tipo = ch.optString("tipo")
        // The name comes from the running service, then from the stored username, and is empty if
        // neither is available.
        val radio = RadioService.instancia?.miNombre() ?: RadioService.leerConfig(a)?.optString("username").orEmpty()
        val lugar = if (ch.isNull("lugar")) null else ch.optString("lugar")
        fondo({
            // If the photo cannot be encoded, the whole job returns null, so nothing is registered
            // and the failure toast is shown.
            if (foto != null) ch.put("foto", PttChecada.fotoBase64(a, foto, PttChecada.sello(tipo, radio, lugar)) ?: return@fondo null)
            PttChecada.registrar(a, ch)
        }) { r ->
            if (r == null) return@fondo aviso(tr("No se pudo registrar la checada"))
            // The local radio shift changes only after a non-null result, whether the check-in was
            // sent or queued.
            if (tipo == PttChecada.ENTRADA) PttTurno.iniciarTurno(a) else PttTurno.terminarTurno(a)
            // Any result other than ENVIADA is treated as queued, and the toast shows the current
            // pending count.
            aviso(if (r == PttChecada.Resultado.ENVIADA) tr("✅ Checada enviada")
                else tr("💾 Checada guardada; se manda al volver la red (pendientes: ${PttChecada.pendientes(a)})"))
        }
    }

    // ── Checador de nómina ──
    private fun checarNomina() = fondo({ TecnicoChecador.empleados(a) }) { lista ->
        val empleados = (0 until (lista?.length() ?: 0)).mapNotNull { lista!!.optJSONObject(it) }
        if (empleados.isEmpty()) return@fondo aviso(tr("No hay empleados para checar"))
        elegir(tr("¿Quién checa?"), empleados.map { it.optString("name") }) { e ->
            val toca = if (TecnicoTurno.abierto(a)) PttChecada.SALIDA else PttChecada.ENTRADA
            checarTipo(toca, null, null, tr("¿Entrada o salida?")) { tipo ->
                elegir(tr("Motivo"), TecnicoChecador.MOTIVOS.map { tr(it) }) { m ->
                    TecnicoChecador.guardarEnCamara(a,
                        TecnicoChecador.armar(a, empleados[e].optInt("id"), tipo, TecnicoChecador.MOTIVOS[m]))
                    // Fixed file name; camara deletes the previous photo first, so the length
                    // check in resultado only sees the new one.
                    camara(CAM_NOMINA, archivo("nomina.jpg"))
                }
            }
        }
    }

    /**
     * Returns false for request codes this class does not own, so the activity can handle them
     * itself.
     */
    fun resultado(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val ok = resultCode == Activity.RESULT_OK
        when (requestCode) {
            CAM_RADIO -> {
                // No parked check-in means there is nothing to send, but the result still counts
                // as handled.
                val ch = PttChecada.sacarDeCamara(a) ?: return true
                val f = PttChecada.archivoFoto(a)
                // A zero-length file covers a camera app that reports OK without writing the
                // photo.
                if (ok && f.length() > 0) registrarRadio(ch, uriDe(f)) else aviso(tr("Sin foto no se manda la checada"))
            }
            CAM_NOMINA -> {
                val ch = TecnicoChecador.sacarDeCamara(a) ?: return true
                val f = archivo("nomina.jpg")
                // Server replies map to toasts: "ok" registered, "guardada" queued offline, null
                // failed, and any other text is shown as the rejection reason.
                if (!ok || f.length() == 0L) aviso(tr("Sin foto no se registra la checada")) else fondo({ TecnicoChecador.registrar(a, ch, uriDe(f)) }) { r ->
                    aviso(when (r) {
                        "ok" -> tr("✅ Checada registrada")
                        "guardada" -> tr("💾 Sin red: checada guardada, se manda sola")
                        null -> tr("No se pudo registrar la checada")
                        else -> tr("Checada rechazada: $r")
                    })
                }
            }
            CAM_TURNO -> {
                val f = archivo("turno.jpg")
                // Whether to open or close is decided when the photo comes back, from the shift
                // state at that moment.
                val accion = if (TecnicoTurno.abierto(a)) "cerrar" else "abrir"
                // A cancelled or empty photo leaves the shift as it was, without a toast.
                if (ok && f.length() > 0) fondo({ TecnicoTurno.registrar(a, accion, uriDe(f)) }) { r ->
                    pintarFranja()
                    aviso(if (r != true) tr("No se pudo registrar el turno")
                        else tr(if (accion == "abrir") "✅ Turno iniciado" else "✅ Turno terminado"))
                }
            }
            CAM_WEB -> {
                // The web photo is used only if the camera reported OK and wrote bytes; otherwise
                // the portal gets null.
                val f = fotoWeb?.takeIf { ok && it.length() > 0 }
                // The portal receives the URI only if stamping returned true.
                if (f == null) devolver(null) else fondo({ FotoSello.sellar(a, uriDe(f)) }) { devolver(if (it == true) arrayOf(uriDe(f)) else null) }
            }
            GALERIA -> {
                // Copia en caché (conserva el EXIF) y se sella ahí, con la fecha de la foto.
                val origen = data?.data?.takeIf { ok }
                val f = nuevo("galeria")
                if (origen == null) devolver(null) else fondo({
                    // If the stream cannot be opened, the exception is caught in fondo, the result
                    // is null and the portal gets null.
                    a.contentResolver.openInputStream(origen)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
                    FotoSello.sellar(a, uriDe(f), galeria = true)
                }) { devolver(if (it == true) arrayOf(uriDe(f)) else null) }
            }
            else -> return false
        }
        // Every code above is reported as handled, including the early returns inside the
        // branches.
        return true
    }

    private fun devolver(v: Array<Uri>?) {
        // Does nothing when no callback is waiting; clearing it afterwards means each callback is
        // answered at most once.
        retorno?.onReceiveValue(v)
        retorno = null
    }

    // ── Utilidades ──
    private fun carpeta() = PttChecada.archivoFoto(a).parentFile!!
    private fun archivo(nombre: String) = File(carpeta(), nombre)
    /**
     * Timestamped names keep successive portal and gallery photos from overwriting each other.
     */
    private fun nuevo(prefijo: String) = File(carpeta(), "${prefijo}_${System.currentTimeMillis()}.jpg")
    private fun uriDe(f: File): Uri = FileProvider.getUriForFile(a, AUTORIDAD, f)

    /** La app de cámara guarda la foto en [f] (la anterior se borra antes). */
    private fun camara(codigo: Int, f: File) {
        // Deleting first means a leftover photo can never pass the length check in resultado.
        f.delete()
        // The grant flags let the camera app write to, and read, the content URI from AUTORIDAD.
        lanzar(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uriDe(f))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION), codigo)
    }

    private fun lanzar(i: Intent, codigo: Int) {
        try {
            a.startActivityForResult(i, codigo)
        } catch (_: ActivityNotFoundException) {
            // The pending web callback is also answered with null, so the portal is not left
            // waiting when no app can handle the intent.
            aviso(tr("No hay app para esto en el celular"))
            devolver(null)
        }
    }

    private fun elegir(titulo: String, opciones: List<String>, elegido: (Int) -> Unit) {
        AlertDialog.Builder(a).setTitle(titulo).setItems(opciones.toTypedArray()) { _, i -> elegido(i) }.show()
    }

    private fun aviso(texto: String) = Toast.makeText(a, texto, Toast.LENGTH_LONG).show()

    /** [trabajo] en el hilo de las checadas (uno tras otro); [luego] en el principal. Un error da null. */
    private fun <T> fondo(trabajo: () -> T?, luego: (T?) -> Unit) {
        // One shared single-thread executor, so jobs from every flow run one after another in
        // submission order.
        hilo.execute {
            // Any exception is logged and turned into null, so callers treat a crash like a failed
            // request.
            val r = try { trabajo() } catch (e: Exception) { Log.w("Checadas", e); null }
            // The continuation is skipped if the activity was destroyed in the meantime.
            a.runOnUiThread { if (!a.isDestroyed) luego(r) }
        }
    }

    /**
     * The request codes have distinct values, so resultado can tell the five flows apart.
     */
    companion object {
        const val AUTORIDAD = "org.pelsavan.client.fotos"
        const val CAM_RADIO = 7401
        const val CAM_NOMINA = 7402
        const val CAM_TURNO = 7403
        const val CAM_WEB = 7404
        const val GALERIA = 7405
        /**
         * A daemon thread does not keep the process alive on its own.
         */
        private val hilo = Executors.newSingleThreadExecutor { Thread(it, "checadas").apply { isDaemon = true } }
    }
}
