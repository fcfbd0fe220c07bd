package org.pelsavan.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.media.VolumeProviderCompat
import androidx.preference.PreferenceManager

import java.io.File
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONObject

import se.lublin.humla.HumlaService
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IMessage
import se.lublin.humla.model.IUser
import se.lublin.humla.model.Server
import se.lublin.humla.model.TalkState
import se.lublin.humla.model.WhisperTarget
import se.lublin.humla.protobuf.Mumble
import se.lublin.humla.util.HumlaObserver

/**
 * Radio Sentinela: cliente Humla (Mumble) que se conecta al servidor,
 * entra al canal elegido y maneja el botón de push-to-talk.
 */
class RadioService : HumlaService() {

    internal val principal = Handler(Looper.getMainLooper())
    private var config: JSONObject? = null
    private var detenido = false
    private var certificadoRechazado = false
    private var usarLan = false
    private var conectadoAlgunaVez = false
    private var bloqueoHastaMs = 0L
    private var botonAbajoMs = 0L
    private var hablabaAntes = false
    private var silencioDesde = 0L
    private var chirrido: Chirrido? = null
    private var tonoSolto: Chirrido? = null
    private var tonoOcupado: Chirrido? = null

    /** Quién está hablando ahora, por sesión. */
    private val hablantes = LinkedHashMap<Int, String>()

    private fun publicar(texto: String? = null) {
        val conectado = try { isSynchronized } catch (e: Exception) { false }
        val canal = if (conectado) try { sessionChannel } catch (e: Exception) { null } else null
        val ahora = hablantes.values.lastOrNull()
        val nombreCanal = canal?.name?.let {
            if (it.equals("Privado", ignoreCase = true)) tr("🔒 Privado con la Central") else it
        }
        val hablando = conectado && isTalking
        // Sin canal se cuenta solo uno mismo; las grabadoras no cuentan.
        val visible = canal?.users?.count { !esGrabadora(it.name ?: "") } ?: 1
        val otros = maxOf(0, visible - 1)
        // A quién va la voz al hablar.
        val destinoTexto = privado?.let { p ->
            if (p.nombre == NOMBRE_CENTRAL) "🎧 Central" else "🔒 ${p.nombre} (+ Central)"
        } ?: DESTINO_CANAL
        val textoFinal = texto
            ?: when {
                !conectado -> tr("📻 Radio desconectada")
                hablando && ahora != null -> tr("⚠️ Canal ocupado: habla $ahora · suelta y espera")
                hablando -> tr(if (nombreCanal != null) "🔴 Hablando en $nombreCanal…" else "🔴 Hablando en la radio…")
                ahora != null -> {
                    if (ahora.startsWith("🔒")) "🔊 $ahora" else tr("🔊 Habla: $ahora")
                }
                else -> tr("📻 ${nombreCanal ?: "Radio"} ▾ · $otros más conectados")
            }
        val textoEstado = if (hablando && privado != null)
            tr("🔴 Hablando en privado a $destinoTexto…") else textoFinal
        actualizar(
            Estado(
                conectado = conectado,
                texto = textoEstado,
                hablando = hablando,
                quienHabla = ahora,
                destino = destinoTexto,
                canal = nombreCanal,
                otros = otros,
            )
        )
        // el botón de la notificación debe cambiar a la vez que la pantalla
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (instancia != null) nm.notify(NOTIF_ID, notificacion())
    }

    private val observador = object : HumlaObserver() {
        override fun onConnecting() { publicar(tr("📻 Conectando a la radio…")) }

        override fun onConnected() {
            conectadoAlgunaVez = true
            asegurarVolumen()
            teclaVolumenActiva(true)
            // Se recuerda el último host que sí funcionó.
            PreferenceManager.getDefaultSharedPreferences(this@RadioService).edit()
                .putBoolean(KEY_ULTIMO_LAN, usarLan).apply()
            unirseAlCanal()
            if (ES_PTT) {
                seguirRenombre()
                mandarComentario(forzar = true)
                PttChecada.reintentarSiToca(this@RadioService)
            }
            if (ES_PTT) refrescarCanalesPermitidos()
            publicar()
        }

        override fun onUserStateUpdated(user: IUser?) {
            if (ES_PTT) publicar()
        }

        override fun onMessageLogged(message: IMessage?) {
            if (ES_PTT && message != null) PttTurno.mensaje(this@RadioService, message, sesionPropia())
        }

        override fun onDisconnected(e: se.lublin.humla.util.HumlaException?) {
            soltarPtt()
            hablantes.clear()
            principal.removeCallbacks(avisoSolto)
            teclaVolumenActiva(false)
            if (!detenido && !certificadoRechazado) {
                // Tras un error se prueba el otro host (LAN o el normal).
                if (e != null) usarLan = !usarLan
                publicar(
                    tr(
                        if (e != null)
                            "📻 Sin radio — reintentando…" else "📻 Conectando a la radio…"
                    )
                )
                principal.removeCallbacks(reintentar)
                // Tras un error se espera más antes de reintentar.
                principal.postDelayed(reintentar, if (e != null) REINTENTO_MS else 500)
            } else publicar()
        }

        override fun onTLSHandshakeFailed(chain: Array<out X509Certificate>?) {
            val cert = chain?.firstOrNull() ?: return
            // Huella fijada en la config.
            var fijado = config?.optString("cert_sha256") ?: ""
            val huella = sha256(cert.encoded)
            val cfg = config
            if (fijado.isEmpty() && cfg != null && cfg.optBoolean("tofu")) {
                // Primer contacto: anclar esta huella y seguir.
                cfg.put("cert_sha256", huella)
                PreferenceManager.getDefaultSharedPreferences(this@RadioService).edit()
                    .putString(KEY_RADIO, cfg.toString()).apply()
                fijado = huella
            }
            if (fijado.isEmpty() || huella != fijado) {
                android.util.Log.w(TAG, "Certificado de la radio no coincide: $huella")
                certificadoRechazado = true
                publicar(tr("❌ Radio: el certificado del servidor no es el esperado. Avisa a Coordinación."))
                return
            }
            // Coincide: guardar confianza y reintentar.
            try {
                val ks = java.security.KeyStore.getInstance(FORMATO_ALMACEN)
                ks.load(null, null)
                ks.setCertificateEntry("murmur", cert)
                java.io.FileOutputStream(File(filesDir, ARCHIVO_ALMACEN)).use {
                    ks.store(it, CLAVE_ALMACEN.toCharArray())
                }
                principal.post(reintentar)
            } catch (e: Exception) {
                android.util.Log.w(TAG, e)
                publicar(tr("❌ Radio: no se pudo guardar el certificado"))
            }
        }

        override fun onUserJoinedChannel(u: IUser?, nuevo: IChannel?, viejo: IChannel?) { publicar() }
        override fun onUserConnected(u: IUser?) { publicar() }
        override fun onUserRemoved(u: IUser?, razon: String?) {
            u?.let { hablantes.remove(it.session) }
            publicar()
        }

        // Micrófono ocupado: que se vea quién lo tiene.
        override fun onUserTalkStateUpdated(user: IUser?) {
            if (user == null || user.session == sesionPropia()) return
            val eraElCanal = hablantes.isEmpty()
            when (user.talkState) {
                TalkState.PASSIVE -> hablantes.remove(user.session)
                // Un susurro: se marca como privado.
                TalkState.WHISPERING -> hablantes[user.session] = tr("🔒 Privado de ${nombreVisible(user.name)}")
                else -> hablantes[user.session] = nombreVisible(user.name)
            }
            val ahora = SystemClock.elapsedRealtime()
            // Alguien habla: ya no toca el aviso de canal libre.
            if (hablantes.isNotEmpty()) principal.removeCallbacks(avisoSolto)
            // Entrada tras un silencio real: chirrido (no si es la misma plática).
            if (eraElCanal && hablantes.isNotEmpty() && !isTalking &&
                ahora - silencioDesde > MISMA_PLATICA_MS) chirrido?.sonar()
            // Si yo estaba hablando y otro empieza: el micrófono está tomado.
            if (eraElCanal && hablantes.isNotEmpty() && isTalking) {
                tonoOcupado?.sonar()
            }
            // Canal libre: avisar pasada la holgura de la misma plática.
            if (!eraElCanal && hablantes.isEmpty()) {
                silencioDesde = ahora
                principal.postDelayed(avisoSolto, MISMA_PLATICA_MS)
            }
            publicar()
        }

        // El servidor negó una acción.
        override fun onPermissionDenied(reason: String?) {
            publicar(tr("📻 La radio no lo permitió: ${reason ?: ""}"))
        }
    }

    private fun notificacion(): android.app.Notification {
        val abrir = if (ES_PTT)
            packageManager.getLaunchIntentForPackage(packageName)
        else null
        val pi = PendingIntent.getActivity(
            this, 0, abrir ?: Intent(this, TecnicoActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val hablar = PendingIntent.getService(
            this, 1, Intent(this, RadioService::class.java).setAction(ACTION_ALTERNAR),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val hablando = estado.hablando
        return NotificationCompat.Builder(this, CANAL_NOTIF)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(if (ES_PTT) "Sentinela PTT" else tr("Radio Sentinela"))
            .setContentText(tr(estado.texto))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pi)
            .addAction(
                0,
                tr(if (hablando) "⏹ Terminar" else "🎙 Hablar"),
                hablar
            )
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        instancia = this
        crearCanalNotificacion(this)
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, notificacion(), tipoServicio())
        } catch (e: Exception) {
            // Sin permiso de ubicación: arranca igual, sin ella
            android.util.Log.w(TAG, "Servicio sin ubicación", e)
            val sinUbicacion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
            ServiceCompat.startForeground(this, NOTIF_ID, notificacion(), sinUbicacion)
        }
        registerObserver(observador)
        if (ES_PTT) {
            PttTurno.GPS.alMoverse = {
                if (PttTurno.GPS.toca(false)) mandarComentario(forzar = true)
                PttChecada.reintentarSiToca(this)
            }
            // Si el turno ya estaba abierto (reinicio del servicio), retomar
            // el monitoreo de ubicación.
            if (PttTurno.enTurno(this)) PttTurno.GPS.encender(this)
        }
        tonos = try {
            ToneGenerator(AudioManager.STREAM_MUSIC, 60)
        } catch (e: RuntimeException) { null }
        chirrido = Chirrido()
        tonoSolto = Chirrido(Chirrido.NOTAS_SOLTO)
        tonoOcupado = Chirrido(Chirrido.NOTAS_OCUPADO)
        // Botón de audífono y botones dedicados PTT.
        // No rompe nada si el teléfono no los trae.
        try {
            prepararAudifono()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Sin botón de audífono", e)
        }
        registrarPtt()
    }

    private var tonos: ToneGenerator? = null
    private var sesionMedia: MediaSessionCompat? = null
    private val soltarTecla = Runnable {
        // La tecla dejó de repetirse: se suelta el micrófono.
        if (teclaMantenida) {
            teclaMantenida = false
            teclaMs = 0
            ptt(false)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DETENER -> { detener(); return START_NOT_STICKY }
            ACTION_ALTERNAR -> {
                // Botón de la notificación: abrir respeta la pausa tras un corte.
                if (estado.hablando || !sigueBloqueado())
                    ptt(!estado.hablando, "notificación")
                return START_STICKY
            }
        }
        val cfg = leerConfig(this) ?: run { detener(); return START_NOT_STICKY }
        if (cfg.toString() != config?.toString()) {
            config = cfg
            certificadoRechazado = false
            // Empezar por el último host que funcionó.
            usarLan = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(KEY_ULTIMO_LAN, false)
            // La config cambió: cerrar y reconectar con lo nuevo.
            if (isConnectionEstablished) disconnect() else conectar()
        } else if (!isConnectionEstablished && !certificadoRechazado) {
            conectar()
        }
        return START_STICKY
    }

    private fun conectar() {
        // Si había un reintento en cola, reemplazarlo por éste.
        principal.removeCallbacks(reintentar)
        val cfg = config ?: return
        if (detenido || certificadoRechazado || isConnectionEstablished) return
        val host = if (usarLan) cfg.optString("lan_host").ifEmpty { cfg.optString("host") }
        else cfg.optString("host")
        val server = Server(
            -1L,
            "Sentinela",
            host,
            cfg.optInt("port", 64738),
            cfg.optString("username"),
            cfg.optString("password"),
        )

        val b = Bundle()
        b.putParcelable("server", server)
        // push-to-talk
        b.putInt("transmit_mode", 1)
        b.putBoolean("use_opus", true)
        // Reconexión nuestra, no la del motor: pausas cortas y rotación de host.
        b.putBoolean("auto_reconnect", false)
        b.putBoolean("half_duplex", true)
        b.putString("client_name", "Sentinela PTT 0.18.1")
        b.putStringArrayList("access_tokens", ArrayList())
        b.putInt("audio_source", MediaRecorder.AudioSource.MIC)
        b.putInt("audio_stream", AudioManager.STREAM_MUSIC)
        b.putInt("input_frequency", 48000)
        b.putInt("input_quality", 40000)
        b.putInt("frames_per_packet", 2)
        b.putFloat("amplitude_boost", 1.0f)
        b.putFloat("detection_threshold", 0.5f)
        b.putBoolean("enable_preprocessor", true)
        b.putString("echo_cancellation_method", "none")
        b.putBoolean("force_tcp", false)
        b.putBoolean("use_tor", false)
        b.putInt("auto_reconnect_delay", 15000)

        // En la PTT se presenta un certificado de cliente propio.
        if (ES_PTT) certificadoPropio()?.let {
            b.putByteArray("certificate", it)
            b.putString("certificate_password", "")
        }

        val almacen = File(filesDir, ARCHIVO_ALMACEN)
        if (almacen.exists()) {
            b.putString("trust_store", almacen.absolutePath)
            b.putString("trust_store_password", CLAVE_ALMACEN)
            b.putString("trust_store_format", FORMATO_ALMACEN)
        }

        // Refuerzo de volumen de recepción, en dB según la config (0 a 20).
        se.lublin.humla.audio.AudioOutput.sRefuerzoMb =
            cfg.optInt("refuerzo_db", REFUERZO_DB).coerceIn(0, 20) * 100
        try {
            configureExtras(b)
            connect()
        } catch (e: Exception) {
            android.util.Log.w(TAG, e)
            principal.postDelayed(reintentar, REINTENTO_MS)
        }
    }

    internal val audio: AudioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    /** Sube el volumen de la música al 80% si está por debajo. */
    private fun asegurarVolumen() {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val piso = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8).toInt()
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < piso)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, piso, 0)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "No se pudo subir el volumen", e)
        }
    }

    /** Entra al canal de la radio (el elegido, o el de la config si ése no existe). */
    fun unirseAlCanal() {
        val nombre = canalElegido(this)
        if (nombre.isEmpty()) return
        val raiz = try { rootChannel } catch (e: Exception) { null } ?: return
        val canal =
            buscarCanal(raiz, nombre) ?: if (ES_PTT) {
                config?.optString("channel")?.takeIf { it.isNotEmpty() }
                    ?.let { buscarCanal(raiz, it) }
            } else null
        if (canal == null) {
            android.util.Log.w(TAG, "No existe el canal de radio «$nombre»")
            return
        }
        // No re-entrar al canal en donde ya estás.
        val actual = try { sessionChannel?.id } catch (_: Exception) { null }
        if (actual != canal.id) joinChannel(canal.id)
    }

    private fun buscarCanal(c: IChannel, nombre: String): IChannel? {
        if (c.name.equals(nombre, ignoreCase = true)) return c
        for (hijo in c.subchannels) buscarCanal(hijo, nombre)?.let { return it }
        return null
    }

    /** Abre o cierra el micrófono, con guardia contra el parloteo. */
    fun ptt(hablar: Boolean, fuente: String = FUENTE_PANTALLA) {
        if (!isSynchronized) {
            // Aunque ya no esté sincronizada, alcanza a colgar
            if (!hablar) soltarPtt()
            publicar()
            return
        }
        if (hablar == isTalking) return
        // Tras un corte, solo las fuentes deliberadas (pantalla, SOS) pueden abrir.
        if (hablar && fuente !in FUENTES_DELIBERADAS && SystemClock.elapsedRealtime() < bloqueoHastaMs) return

        principal.removeCallbacks(cortarHabla)
        principal.removeCallbacks(avisoAbierta)
        if (hablar) {
            // Si quedaba pendiente volver al canal tras un privado, se cancela.
            principal.removeCallbacks(volverAlCanal)
            // El destino se amarra antes de abrir el micrófono.
            if (!apuntarDestino()) return
            fuenteAbierta = fuente
        }
        setTalkingState(hablar)
        if (!hablar && destinoRegistrado != 0.toByte()) {
            // Volver al canal un poco después, con el destino aún vigente.
            principal.postDelayed(volverAlCanal, 600L)
        } else if (!hablar) {
            privado = null
        }
        if (hablar) (if (hablantes.isNotEmpty()) tonoOcupado else chirrido)?.sonar()
        else tonos?.startTone(ToneGenerator.TONE_PROP_ACK, 120)

        // Techo de tiempo según quién abrió el micrófono.
        if (hablar) principal.postDelayed(
            cortarHabla,
            when {
                fuente in FUENTES_MANTENER -> MAX_HABLAR_MS
                fuente == FUENTE_TECLA_FONDO -> MAX_TECLA_FONDO_MS
                else -> MAX_TOQUE_MS
            },
        )
        // Aviso periódico de que la radio sigue abierta.
        if (hablar && fuente !in FUENTES_MANTENER) principal.postDelayed(avisoAbierta, AVISO_ABIERTA_MS)
        publicar()
    }

    private fun soltarPtt() {
        principal.removeCallbacks(cortarHabla)
        principal.removeCallbacks(avisoAbierta)
        try {
            if (isTalking) setTalkingState(false)
        } catch (e: Exception) {
            Log.w(TAG, e)
        }
    }

    /** Cierra por techo de tiempo, bloquea un rato y lo deja en el comentario. */
    private fun cortePorTiempo() {
        val abrio = fuenteAbierta
        ptt(false)
        bloqueoHastaMs = SystemClock.elapsedRealtime() + BLOQUEO_TRAS_CORTE_MS
        cortes++
        Log.w(TAG, "Radio cerrada por tiempo; la abrió: $abrio")
        try {
            val hora = SimpleDateFormat("dd-MM HH:mm:ss", Locale.US).format(Date())
            setUserComment(sesionPropia(), "⏱ corte $hora · abrió: $abrio · cortes desde que conectó: $cortes")
        } catch (e: Exception) {
            Log.w(TAG, e)
        }
        publicar(tr("⏱ Radio cerrada: estuvo abierta demasiado tiempo"))
    }

    /** Dentro del bloqueo tras un corte, cada intento lo alarga. */
    private fun sigueBloqueado(): Boolean {
        val ahora = SystemClock.elapsedRealtime()
        if (ahora >= bloqueoHastaMs) return false
        bloqueoHastaMs = ahora + BLOQUEO_TRAS_CORTE_MS
        return true
    }

    private val cortarHabla = Runnable { cortePorTiempo() }
    private val reintentar = Runnable { conectar() }
    // El destino vuelve solo al canal poco después de soltar.
    private val volverAlCanal = Runnable { soltarDestino() }

    /** Pitido que se repite mientras la radio sigue abierta. */
    private val avisoAbierta = object : Runnable {
        override fun run() {
            if (!isTalking) return
            tonos?.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
            principal.postDelayed(this, AVISO_ABIERTA_MS)
        }
    }

    /** Quién abrió el mic actual: lo apunta el corte por techo de tiempo. */
    private var fuenteAbierta: String = ""

    /** Tono de canal libre: solo si nadie habla y yo tampoco. */
    private val avisoSolto = Runnable {
        if (hablantes.isEmpty() && !isTalking) tonoSolto?.sonar()
    }

    /** El nombre visible de este radio. */
    fun miNombre(): String {
        val nombre = try { sessionUser?.name } catch (_: Exception) { null }
            ?: config?.optString("username")
        return nombreVisible(nombre)
    }

    /**
     * Certificado propio del radio, generado una vez con
     * HumlaCertificateGenerator y reutilizado entre arranques.
     */
    private fun certificadoPropio(): ByteArray? {
        val f = File(filesDir, ARCHIVO_CERT_CLIENTE)
        if (!f.exists()) {
            try {
                f.outputStream().use {
                    se.lublin.humla.net.HumlaCertificateGenerator.generateCertificate(it)
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Sin certificado propio", e)
                f.delete()
                return null
            }
        }
        return try {
            f.readBytes()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Sin certificado propio", e)
            f.delete()
            null
        }
    }

    /**
     * Sigue el renombre del servidor: si la sesión trae otro nombre que el
     * de la config, ése se guarda como nombre del radio.
     */
    private fun seguirRenombre() {
        val cfg = config ?: return
        val nombre = try { sessionUser?.name } catch (_: Exception) { null } ?: return
        if (nombre.isEmpty() || nombre == cfg.optString("username")) return
        android.util.Log.i(TAG, "El servidor renombró este radio: ${cfg.optString("username")} → $nombre")
        cfg.put("username", nombre)
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString(KEY_RADIO, cfg.toString()).apply()
    }

    /** Los demás conectados (nombre, canal, estado del turno), sin las grabadoras. */
    fun equipo(): List<Triple<String, String, PttTurno.Info?>> {
        val raiz = try { rootChannel } catch (e: Exception) { null } ?: return emptyList()
        val mio = sesionPropia()
        val lista = ArrayList<Triple<String, String, PttTurno.Info?>>()
        fun recorrer(c: IChannel) {
            for (u in c.users) {
                val nom = u.name ?: continue
                if (u.session != mio && !esGrabadora(nom))
                    lista.add(Triple(nombreVisible(nom), c.name ?: "", PttTurno.leer(u.comment)))
            }
            for (hijo in c.subchannels) recorrer(hijo)
        }
        recorrer(raiz)
        // Los de SOS primero, y luego por nombre.
        return lista.sortedWith(compareBy({ it.third?.estado != PttTurno.SOS }, { it.first }))
    }

    /**
     * Manda el comentario de la sesión: forzado, o cuando PttTurno.GPS decide
     * que toca.
     */
    fun mandarComentario(forzar: Boolean) {
        val conectado = try { isSynchronized } catch (_: Exception) { false }
        if (!conectado) return
        if (!forzar && !PttTurno.GPS.toca(false)) return
        try {
            setUserComment(sesionPropia(), PttTurno.comentario(this))
        } catch (e: Exception) { android.util.Log.w(TAG, e) }
    }

    /** Mensaje escrito al canal actual. */
    fun mensajeATodos(texto: String) {
        principal.post {
            if (!isSynchronized) return@post
            try { sendChannelTextMessage(0, texto, true) }
            catch (e: Exception) { android.util.Log.w(TAG, e) }
        }
    }

    /**
     * Cambio de turno/estado: refresca el servicio (ubicación o no), el GPS
     * y el comentario; en SOS abre la radio un rato.
     */
    fun turnoCambio() {
        principal.post {
            try {
                ServiceCompat.startForeground(this, NOTIF_ID, notificacion(), tipoServicio())
            } catch (e: Exception) {
                android.util.Log.w(TAG, "No se pudo cambiar el tipo del servicio", e)
            }
            // La ubicación sigue al turno.
            if (PttTurno.enTurno(this)) PttTurno.GPS.encender(this) else PttTurno.GPS.apagar(this)
            mandarComentario(forzar = true)
            if (PttTurno.estado(this) == PttTurno.SOS && isSynchronized && !isTalking) {
                ptt(true, FUENTE_SOS)
                principal.postDelayed({ ptt(false) }, SOS_PTT_MS)
            }
            publicar()
        }
    }

    /** Tipo de servicio en primer plano: micrófono, y ubicación si hay turno y permiso. */
    private fun tipoServicio(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ES_PTT &&
                PttTurno.enTurno(this) &&
                PttTurno.permisoUbicacion(this)
            )
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            else
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else 0

    /** Los demás conectados en el servidor (sesión, nombre), sin las grabadoras. */
    fun conectados(): List<Pair<Int, String>> {
        val raiz = try { rootChannel } catch (e: Exception) { null } ?: return emptyList()
        val mio = sesionPropia()
        val lista = ArrayList<Pair<Int, String>>()
        fun recorrer(c: IChannel) {
            for (u in c.users) {
                val nom = u.name ?: continue
                if (u.session != mio && !esGrabadora(nom))
                    lista.add(u.session to nom)
            }
            for (hijo in c.subchannels) recorrer(hijo)
        }
        recorrer(raiz)
        return lista
    }

    /** Sesiones de las grabadoras: se agregan a todo privado. */
    private fun sesionesGrabadoras(): List<Int> {
        val raiz = try { rootChannel } catch (e: Exception) { null } ?: return emptyList()
        val lista = ArrayList<Int>()
        fun recorrer(c: IChannel) {
            for (u in c.users) {
                val nom = u.name ?: continue
                if (esGrabadora(nom)) lista.add(u.session)
            }
            for (hijo in c.subchannels) recorrer(hijo)
        }
        recorrer(raiz)
        return lista
    }

    /**
     * Usuarios de la Central según la config ("central_users");
     * sin lista, "despacho".
     */
    private fun usuariosCentral(): Set<String> {
        val arr = config?.optJSONArray("central_users")
        val lista = if (arr == null) emptyList<String>()
                    else (0 until arr.length()).map { arr.optString(it) }
        return lista.filter { it.isNotEmpty() }.ifEmpty { listOf("despacho") }.toSet()
    }

    /**
     * Destino al que irá tu voz sin salir del canal:
     * - null           → todo el canal.
     * - "Central"      → los usuarios de la Central.
     * - nombre         → a ése + la Central.
     */
    private data class Privado(val nombre: String, val usuarios: Set<String>)
    private var privado: Privado? = null
    private var destinoRegistrado: Byte = 0
    private var cortes = 0

    fun elegirDestino(usuario: String?) {
        privado = when (usuario) {
            null -> null
            NOMBRE_CENTRAL -> Privado(NOMBRE_CENTRAL, usuariosCentral())
            else -> Privado(nombreVisible(usuario), usuariosCentral() + usuario)
        }
        publicar()
    }

    /** SOS: abre la radio hacia la Central por un rato. */
    fun sos() {
        principal.post {
            if (!isSynchronized) return@post
            elegirDestino(NOMBRE_CENTRAL)
            ptt(true, FUENTE_SOS)
            principal.postDelayed({ ptt(false) }, SOS_ABIERTO_MS)
        }
    }

    private fun apuntarDestino(): Boolean {
        // El destino de la vez anterior (si aún no volvía al canal) se suelta antes de armar otro.
        if (destinoRegistrado != 0.toByte()) try {
            setVoiceTargetId(0)
            unregisterWhisperTarget(destinoRegistrado)
        } catch (e: Exception) {
            android.util.Log.w(TAG, e)
        }
        destinoRegistrado = 0
        val p = privado ?: return true
        val sesiones = conectados().filter { it.second in p.usuarios }.map { it.first }
        // Alguien del privado que no sea de la Central está conectado.
        val enMiCanal = conectados().any { it.second in p.usuarios && it.second !in usuariosCentral() }
        if (sesiones.isEmpty() || (!enMiCanal && p.nombre != NOMBRE_CENTRAL)) {
            privado = null
            publicar(tr("📻 ${p.nombre} no está conectado a la radio"))
            return false
        }
        try {
            // Las grabadoras siempre van en el privado.
            val mas = sesionesGrabadoras()
            val id = registerWhisperTarget(DestinoSesiones(sesiones + mas, p.nombre))
            if (id > 0) {
                setVoiceTargetId(id)
                destinoRegistrado = id
                return true
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "No se pudo armar el privado", e)
        }
        // Sin destino registrado el micrófono no abre: iría a todo el canal.
        publicar(tr("📻 No se pudo armar el privado a ${p.nombre}"))
        return false
    }

    private fun soltarDestino() {
        try {
            setVoiceTargetId(0)
            if (destinoRegistrado != 0.toByte()) unregisterWhisperTarget(destinoRegistrado)
        } catch (e: Exception) {
            android.util.Log.w(TAG, e)
        }
        destinoRegistrado = 0
        privado = null
        publicar()
    }

    /** @param despues se llama en el hilo principal al terminar. */
    fun refrescarCanalesPermitidos(despues: (() -> Unit)? = null) {
        // La lectura de la config no va en el hilo principal.
        Thread {
            try { PttChecada.config(this) } catch (e: Exception) {
                android.util.Log.w(TAG, "No se pudo leer la config de canales", e)
            }
            principal.post {
                if (isSynchronized) unirseAlCanal()
                publicar()
                despues?.invoke()
            }
        }.start()
    }

    /**
     * Los canales del servidor, sin la raíz ni "Privado", filtrados por los
     * canales permitidos del dispositivo ("General" siempre).
     */
    fun canalesDelServidor(): List<String> {
        val conectado = try { isSynchronized } catch (_: Exception) { false }
        if (!conectado) return emptyList()
        val raiz = try { rootChannel } catch (e: Exception) { null } ?: return emptyList()
        val vistos = mutableListOf<String>()
        fun recorrer(c: IChannel) {
            val nombre = c.name
            if (c.id != raiz.id && nombre != null && nombre.isNotBlank()
                && !nombre.equals("Privado", ignoreCase = true)) vistos.add(nombre)
            for (hijo in c.subchannels) recorrer(hijo)
        }
        recorrer(raiz)
        // Sin lista de permitidos se muestran todos.
        val permitidos = PttChecada.canalesPermitidos(this) ?: return vistos
        return vistos.filter {
            it.lowercase() in permitidos || it.equals("General", ignoreCase = true)
        }
    }

    private fun sesionPropia(): Int = try { sessionId } catch (_: Exception) { -1 }

    private fun detener() {
        detenido = true
        principal.removeCallbacksAndMessages(null)
        if (isConnectionEstablished) disconnect()
        stopSelf()
    }

    override fun onDestroy() {
        detenido = true
        principal.removeCallbacksAndMessages(null)
        unregisterObserver(observador)
        if (isConnectionEstablished) disconnect()
        sesionMedia?.release()
        try {
            unregisterReceiver(receptorPtt)
        } catch (e: Exception) {
            // Puede no haber quedado registrado.
        }
        tonos?.release()
        chirrido?.liberar()
        tonoSolto?.liberar()
        tonoOcupado?.liberar()
        if (ES_PTT) {
            PttTurno.GPS.apagar(this)
            PttTurno.GPS.alMoverse = null
        }
        instancia = null
        actualizar(Estado())
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Botón de audífonos (cableados o BT) por la sesión de medios: otra puerta
     * al mismo botón físico.
     */
    private fun prepararAudifono() {
        val sesion = MediaSessionCompat(this, "SentinelaRadio")
        sesion.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(intent: Intent): Boolean {
                val ev = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
                if (ev.keyCode !in TECLAS_AUDIFONO) return false
                botonFisico(
                    ev.action == KeyEvent.ACTION_DOWN,
                    ev.repeatCount,
                    "audífono " + KeyEvent.keyCodeToString(ev.keyCode)
                )
                return true
            }
        })
        sesion.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 0f)
                .build()
        )
        sesion.isActive = true
        sesionMedia = sesion
    }

    // ── Volumen del teléfono como botón PTT (también en segundo plano) ──
    // La sesión de medios captura el volumen como control remoto y lo recibe
    // el servicio: doble toque abre el micrófono; hablando, un toque lo cierra.
    private var teclaMs = 0L
    private var teclaMantenida = false

    private fun teclaVolumenActiva(on: Boolean) {
        val sesion = sesionMedia ?: return
        try {
            if (!on) {
                sesion.setPlaybackToLocal(AudioManager.STREAM_MUSIC)
                return
            }
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val actual = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            sesion.setPlaybackToRemote(TeclaVolumenPtt(max, this, actual))
        } catch (e: Exception) {
            Log.w(TAG, "Sin tecla de volumen en segundo plano", e)
        }
    }

    internal fun teclaVolumen() {
        val ahora = SystemClock.elapsedRealtime()
        val desde = ahora - teclaMs
        // Pulsaciones seguidas mientras se habla: la tecla sigue apretada.
        val seguida = desde < TECLA_SEGUIDA_MS && isTalking
        teclaMs = ahora
        principal.removeCallbacks(soltarTecla)
        if (sigueBloqueado()) return
        if (seguida) {
            teclaMantenida = true
            principal.postDelayed(soltarTecla, TECLA_SOLTADA_MS)
            return
        }
        teclaMantenida = false
        if (isTalking) {
            teclaMs = 0
            ptt(false)
            return
        }
        if (desde in DOBLE_TOQUE_MIN_MS..DOBLE_TOQUE_MAX_MS) ptt(true, FUENTE_TECLA_FONDO)
    }

    /**
     * Botón físico: al bajar abre; al subir cierra si ya se hablaba antes o
     * si fue una pulsación larga (un toque corto deja la radio abierta).
     */
    fun botonFisico(abajo: Boolean, repeticion: Int = 0, fuente: String = "botón PTT") {
        principal.post {
            if (abajo) {
                if (repeticion > 0 || sigueBloqueado()) return@post
                botonAbajoMs = SystemClock.elapsedRealtime()
                hablabaAntes = isTalking
                if (!hablabaAntes) ptt(true, fuente)
            } else {
                val toqueCorto = SystemClock.elapsedRealtime() - botonAbajoMs < 400L
                if (hablabaAntes || !toqueCorto) ptt(false)
            }
        }
    }

    /** Recibe los botones PTT que los fabricantes anuncian por difusión. */
    private val receptorPtt = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val accion = i.action ?: return
            if (accion in PTT_ABAJO) botonFisico(true, fuente = "señal $accion")
            else if (accion in PTT_ARRIBA) botonFisico(false, fuente = "señal $accion")
        }
    }

    private fun registrarPtt() {
        val filtro = IntentFilter()
        for (accion in PTT_ABAJO + PTT_ARRIBA) filtro.addAction(accion)
        try {
            ContextCompat.registerReceiver(this, receptorPtt, filtro, ContextCompat.RECEIVER_EXPORTED)
        } catch (e: Exception) {
            Log.w(TAG, "Sin receptor de teclas PTT", e)
        }
    }

    companion object {
        const val ACTION_ALTERNAR = "mx.sentinela.ptt.radio.ALTERNAR"
        const val ACTION_DETENER = "mx.sentinela.ptt.radio.DETENER"
        const val ARCHIVO_ALMACEN = "radio-confianza.bks"
        const val ARCHIVO_CERT_CLIENTE = "radio-cliente.p12"
        private const val AVISO_ABIERTA_MS = 5_000L
        private const val BLOQUEO_TRAS_CORTE_MS = 3_000L
        private const val CANAL_NOTIF = "radio"
        private const val CLAVE_ALMACEN = "sentinela"
        const val DESTINO_CANAL = "📢 Todo el canal"
        private const val DOBLE_TOQUE_MAX_MS = 450L
        private const val DOBLE_TOQUE_MIN_MS = 120L
        private const val FORMATO_ALMACEN = "BKS"
        const val FUENTE_PANTALLA = "botón de la pantalla"
        const val FUENTE_SOS = "SOS"
        const val FUENTE_TECLA_APP = "tecla de volumen (app al frente)"
        private const val FUENTE_TECLA_FONDO = "tecla de volumen (fondo)"
        const val KEY_CANAL = "tecnico_radio_canal"
        const val KEY_PAUSADA = "tecnico_radio_pausada"
        const val KEY_RADIO = "tecnico_radio"
        private const val KEY_ULTIMO_LAN = "tecnico_radio_lan"
        private const val MAX_HABLAR_MS = 60_000L
        private const val MAX_TECLA_FONDO_MS = 15_000L
        private const val MAX_TOQUE_MS = 30_000L
        /** Si el canal vuelve a ocuparse dentro de este margen, es la misma plática. */
        private const val MISMA_PLATICA_MS = 700L
        const val NOMBRE_CENTRAL = "Central"
        private const val NOTIF_ID = 2
        private const val REFUERZO_DB = 10
        private const val REINTENTO_MS = 15_000L
        private const val SOS_ABIERTO_MS = 20_000L
        private const val SOS_PTT_MS = 15_000L
        private const val TAG = "RadioService"
        private const val TECLA_SEGUIDA_MS = 650L
        private const val TECLA_SOLTADA_MS = 300L

        /** Fuentes que mantienen la radio abierta más tiempo y sin aviso. */
        private val FUENTES_MANTENER = setOf(FUENTE_PANTALLA, FUENTE_TECLA_APP, FUENTE_SOS)
        /** Fuentes que pueden abrir aun dentro del bloqueo tras un corte. */
        private val FUENTES_DELIBERADAS: Set<String> = setOf(FUENTE_PANTALLA, FUENTE_SOS)

        val ES_PTT = true

        private val PTT_ABAJO = setOf(
            "android.intent.action.PTT.down", "com.zello.ptt.down",
            "android.intent.action.PTT_DOWN", "com.sonim.intent.action.PTT_KEY_DOWN",
        )
        private val PTT_ARRIBA = setOf(
            "android.intent.action.PTT.up", "com.zello.ptt.up",
            "android.intent.action.PTT_UP", "com.sonim.intent.action.PTT_KEY_UP",
        )
        private val TECLAS_AUDIFONO = setOf(
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        )

        @Volatile
        var instancia: RadioService? = null
            private set

        /** Estado vivo de la radio, para que las pantallas lo muestren. */
        @Volatile
        var estado = Estado()
            private set

        private val oyentes = CopyOnWriteArraySet<(Estado) -> Unit>()

        fun esGrabadora(nombre: String): Boolean = nombre.startsWith("grab_")

        fun escuchar(f: (Estado) -> Unit) {
            oyentes.add(f)
            f(estado)
        }

        fun dejarDeEscuchar(f: (Estado) -> Unit) {
            oyentes.remove(f)
        }

        private fun actualizar(e: Estado) {
            estado = e
            Handler(Looper.getMainLooper()).post {
                for (f in oyentes) f(e)
            }
        }

        fun leerConfig(context: Context): JSONObject? {
            val texto = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_RADIO, null) ?: return null
            return try { JSONObject(texto) } catch (e: Exception) { null }
        }

        fun tieneRadio(context: Context): Boolean = leerConfig(context) != null

        /** Canales a elegir: los del servidor en la PTT, si no los de la config. */
        fun canales(context: Context): List<String> {
            val cfg = leerConfig(context) ?: return emptyList()
            if (ES_PTT) {
                instancia?.canalesDelServidor()?.takeIf { it.isNotEmpty() }?.let { return it }
            }
            val arr = cfg.optJSONArray("channels")
            val lista = if (arr == null) emptyList<String>()
                        else (0 until arr.length()).map { arr.optString(it) }
            return (lista + cfg.optString("channel")).filter { it.isNotEmpty() }.distinct()
        }

        fun canalElegido(context: Context): String {
            val guardado = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CANAL, null)
            // Sin canales del servidor todavía, se respeta lo guardado.
            if (ES_PTT && guardado != null && instancia?.canalesDelServidor().isNullOrEmpty()) {
                return guardado
            }
            guardado?.takeIf { it in canales(context) }?.let { return it }
            return leerConfig(context)?.optString("channel") ?: ""
        }

        fun cambiarCanal(context: Context, nombre: String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_CANAL, nombre).apply()
            val radio = instancia
            radio?.principal?.post {
                if (radio.isSynchronized) radio.unirseAlCanal()
            }
        }

        fun pausada(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PAUSADA, false)

        fun reintentar(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_PAUSADA, false).apply()
            iniciar(context)
        }

        fun microfono(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED

        /** Arranca la radio si corresponde; si no, la detiene si está viva. */
        fun iniciar(context: Context) {
            if (tieneRadio(context) && microfono(context) && !pausada(context)) {
                try {
                    ContextCompat.startForegroundService(context, Intent(context, RadioService::class.java))
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo arrancar la radio", e)
                }
                return
            }
            if (instancia != null) {
                context.startService(Intent(context, RadioService::class.java).setAction(ACTION_DETENER))
            }
        }

        fun hablar(on: Boolean, fuente: String = FUENTE_PANTALLA) {
            instancia?.ptt(on, fuente)
        }

        private fun crearCanalNotificacion(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CANAL_NOTIF, "Radio", NotificationManager.IMPORTANCE_LOW)
            )
        }

        private fun sha256(datos: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(datos).joinToString("") { "%02x".format(it) }

        /** "nombre.apellido" → "Nombre Apellido". */
        fun nombreVisible(n: String?): String =
            (n ?: "").split('.', '_', ' ').filter { it.isNotEmpty() }
                .joinToString(" ") {
                    if (it.isNotEmpty()) it[0].toString().uppercase(Locale.ROOT) + it.substring(1) else it
                }
    }

    data class Estado(
        val conectado: Boolean = false,
        val texto: String = tr("📻 Radio desconectada"),
        val hablando: Boolean = false,
        val quienHabla: String? = null,
        val destino: String = DESTINO_CANAL,
        val canal: String? = null,
        val otros: Int = 0,
    )

    /** Destino de susurro hacia una lista de sesiones. */
    private class DestinoSesiones(
        private val sesiones: List<Int>,
        private val nombre: String,
    ) : WhisperTarget {
        override fun createTarget(): Mumble.VoiceTarget.Target =
            Mumble.VoiceTarget.Target.newBuilder().addAllSession(sesiones).build()
        override fun getName(): String = nombre
    }
}
