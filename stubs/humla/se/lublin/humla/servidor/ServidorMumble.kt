// Stand-in de un servidor Mumble (murmur) en proceso: HumlaService.connect() lo encuentra por "host:port".
package se.lublin.humla.servidor

import java.security.cert.X509Certificate
import se.lublin.humla.HumlaService
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IMessage
import se.lublin.humla.model.IUser
import se.lublin.humla.model.TalkState
import se.lublin.humla.net.HumlaCertificateGenerator
import se.lublin.humla.util.HumlaException
import se.lublin.humla.util.HumlaObserver

class Canal internal constructor(override val id: Int, override val name: String) : IChannel {
    override val users = ArrayList<Usuario>()
    override val subchannels = ArrayList<Canal>()
}

/** Un conectado; cliente es el HumlaService si es uno de la app, null si lo creó la prueba. */
class Usuario internal constructor(
    override val session: Int, override val name: String, canal: Canal, internal val cliente: HumlaService?,
) : IUser {
    var canal = canal
        internal set
    override var comment: String? = null
        internal set
    override var talkState = TalkState.PASSIVE
        internal set
}

private class Mensaje(override val actor: Int, override val message: String) : IMessage

class ServidorMumble(val host: String = "127.0.0.1", val port: Int = 64738, val clave: String? = null) {
    val raiz = Canal(0, "Root")
    private val canales = arrayListOf(raiz)
    val usuarios = ArrayList<Usuario>()
    val certificado: X509Certificate = HumlaCertificateGenerator.autofirmado("CN=Murmur").second
    /** Textos recibidos: (quién, texto). */
    val mensajes = ArrayList<Pair<String, String>>()
    /** Susurros: (sesión que habla, sesiones conectadas a las que llega). */
    val susurros = ArrayList<Pair<Int, Set<Int>>>()
    private var sesiones = 0

    fun iniciar() = apply { registro["$host:$port"] = this }

    /** Se quita del registro y corta a los clientes conectados. */
    fun detener() {
        registro.remove("$host:$port")
        usuarios.filter { it.cliente != null }.forEach(::salir)
    }

    fun canal(nombre: String, padre: Canal = raiz) =
        Canal(canales.size, nombre).also { canales.add(it); padre.subchannels.add(it) }

    fun usuario(nombre: String, canal: Canal = raiz, comentario: String? = null) =
        entrar(nombre, null, canal, comentario)

    internal fun entrar(nombre: String, cliente: HumlaService?, canal: Canal = raiz, comentario: String? = null) =
        Usuario(++sesiones, nombre, canal, cliente).also { u ->
            u.comment = comentario
            avisar { it.onUserConnected(u) }
            usuarios.add(u); canal.users.add(u)
        }

    internal fun buscar(id: Int) = canales.find { it.id == id }

    fun mover(u: Usuario, c: Canal) {
        val viejo = u.canal
        viejo.users.remove(u); c.users.add(u); u.canal = c
        avisar { it.onUserJoinedChannel(u, c, viejo) }
    }

    /**
     * The talk state is set directly from the client's call and then broadcast. A Mumble server
     * has no such message, because clients infer talking from incoming voice packets.
     */
    fun hablar(u: Usuario, t: TalkState) { u.talkState = t; avisar { it.onUserTalkStateUpdated(u) } }

    fun comentar(u: Usuario, texto: String?) { u.comment = texto; avisar { it.onUserStateUpdated(u) } }

    fun texto(u: Usuario, mensaje: String) {
        mensajes.add(u.name to mensaje)
        val m = Mensaje(u.session, mensaje)
        avisar { it.onMessageLogged(m) }
    }

    internal fun susurrar(u: Usuario, a: List<Int>) {
        // Only records which connected sessions a whisper would reach. No voice is relayed,
        // whereas a Mumble server forwards the whisper audio to those targets.
        susurros.add(u.session to a.filter { s -> usuarios.any { it.session == s } }.toSet())
    }

    /** Sale del servidor; si es un cliente de la app, queda desconectado. */
    fun salir(u: Usuario) {
        if (!usuarios.remove(u)) return
        u.canal.users.remove(u)
        u.cliente?.cortar(HumlaException("Expulsado del servidor"))
        avisar { it.onUserRemoved(u, null) }
    }

    private fun avisar(f: (HumlaObserver) -> Unit) { for (u in usuarios) u.cliente?.avisar(f) }

    companion object {
        internal val registro = HashMap<String, ServidorMumble>()
    }
}
