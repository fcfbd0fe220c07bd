// Stand-in de la biblioteca Humla (cliente Mumble): en vez de red, habla con un ServidorMumble en proceso.
package se.lublin.humla

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.FileInputStream
import java.security.KeyStore
import java.security.Security
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import org.bouncycastle.jce.provider.BouncyCastleProvider
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IUser
import se.lublin.humla.model.Server
import se.lublin.humla.model.TalkState
import se.lublin.humla.model.WhisperTarget
import se.lublin.humla.servidor.ServidorMumble
import se.lublin.humla.servidor.Usuario
import se.lublin.humla.util.HumlaException
import se.lublin.humla.util.HumlaObserver

open class HumlaService : Service() {
    private val hilo = Handler(Looper.getMainLooper())
    private val observadores = CopyOnWriteArrayList<HumlaObserver>()
    private var extras = Bundle()
    private var conectando = false
    private var servidor: ServidorMumble? = null
    private var yo: Usuario? = null
    private var voz: Byte = 0
    private val destinos = HashMap<Byte, WhisperTarget>()

    val isConnectionEstablished get() = servidor != null
    /**
     * Becomes true at the same moment as isConnectionEstablished, right after connect succeeds.
     * Humla reports synchronization only after the server's sync message, so here there is no gap
     * between the two.
     */
    val isSynchronized get() = servidor != null
    var isTalking = false
        private set
    val sessionUser: IUser? get() = yo
    val sessionId get() = yo?.session ?: -1
    val sessionChannel: IChannel? get() = yo?.canal
    val rootChannel: IChannel? get() = servidor?.raiz

    override fun onBind(intent: Intent?): IBinder? = null

    fun configureExtras(b: Bundle) { extras = Bundle(b) }
    fun registerObserver(o: HumlaObserver) { observadores.add(o) }
    fun unregisterObserver(o: HumlaObserver) { observadores.remove(o) }
    private fun notificar(f: (HumlaObserver) -> Unit) = observadores.forEach(f)
    internal fun avisar(f: (HumlaObserver) -> Unit) { hilo.post { notificar(f) } }

    @Suppress("DEPRECATION")
    fun connect() {
        if (conectando) return
        val s = extras.getParcelable<Server>("server") ?: throw HumlaException("Falta el servidor")
        conectando = true
        avisar { it.onConnecting() }
        // The outcome is decided in a task posted to the main thread, with no network I/O. Humla
        // connects over TLS on its own worker thread.
        hilo.post {
            if (!conectando) return@post
            val sv = ServidorMumble.registro["${s.host}:${s.port}"]
            val tls = sv != null && !confiable(sv.certificado)
            val fallo = when {
                sv == null -> HumlaException("Conexión rechazada por ${s.host}:${s.port}")
                tls -> HumlaException("Certificado del servidor no confiable")
                sv.clave != null && sv.clave != s.password -> HumlaException("Contraseña incorrecta")
                else -> null
            }
            if (sv == null || fallo != null) {
                conectando = false
                if (tls) notificar { it.onTLSHandshakeFailed(arrayOf(sv!!.certificado)) }
                notificar { it.onDisconnected(fallo) }
                return@post
            }
            servidor = sv
            yo = sv.entrar(s.username, this)
            notificar { it.onConnected() }
        }
    }

    fun disconnect() {
        val sv = servidor
        val u = yo
        cortar(null)
        if (sv != null && u != null) sv.salir(u)
    }

    /** Deja la conexión y avisa; el servidor la usa al expulsar o detenerse. */
    internal fun cortar(e: HumlaException?) {
        if (!conectando) return
        conectando = false; servidor = null; yo = null; isTalking = false; voz = 0; destinos.clear()
        avisar { it.onDisconnected(e) }
    }

    private fun confiable(c: X509Certificate): Boolean {
        val ruta = extras.getString("trust_store") ?: return false
        return try {
            val ks = KeyStore.getInstance(extras.getString("trust_store_format") ?: "BKS")
            FileInputStream(ruta).use { ks.load(it, extras.getString("trust_store_password")?.toCharArray()) }
            ks.getCertificateAlias(c) != null
        } catch (e: Exception) { false }
    }

    fun joinChannel(canal: Int) {
        val sv = servidor ?: return
        sv.mover(yo!!, sv.buscar(canal) ?: return)
    }

    fun setTalkingState(on: Boolean) {
        val sv = servidor ?: return
        val u = yo!!
        isTalking = on
        val susurro = on && voz != 0.toByte()
        if (susurro) sv.susurrar(u, destinos[voz]?.createTarget()?.sessionList ?: emptyList())
        sv.hablar(u, if (!on) TalkState.PASSIVE else if (susurro) TalkState.WHISPERING else TalkState.TALKING)
    }

    fun setUserComment(session: Int, comment: String) {
        val sv = servidor ?: return
        sv.usuarios.find { it.session == session }?.let { sv.comentar(it, comment) }
    }

    /** El stand-in entrega el texto a todos los conectados, sin mirar canal ni árbol. */
    fun sendChannelTextMessage(channel: Int, message: String, tree: Boolean) {
        servidor?.texto(yo!!, message)
    }

    fun registerWhisperTarget(t: WhisperTarget): Byte {
        val id = (1..30).first { it.toByte() !in destinos }.toByte()
        destinos[id] = t
        return id
    }

    fun unregisterWhisperTarget(id: Byte) { destinos.remove(id) }
    fun setVoiceTargetId(id: Byte) { voz = id }

    companion object {
        init {
            if (Security.getProvider("BC") == null) Security.addProvider(BouncyCastleProvider())
        }
    }
}
