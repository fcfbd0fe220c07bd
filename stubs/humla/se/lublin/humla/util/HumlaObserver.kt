// Stand-in de la biblioteca Humla: observador de eventos y excepción de conexión.
package se.lublin.humla.util

import java.security.cert.X509Certificate
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IMessage
import se.lublin.humla.model.IUser

/**
 * Lacks Humla's callbacks for channels being added, updated or removed, so no channel events exist
 * here.
 */
abstract class HumlaObserver {
    open fun onConnecting() {}
    open fun onConnected() {}
    open fun onDisconnected(e: HumlaException?) {}
    open fun onTLSHandshakeFailed(chain: Array<out X509Certificate>?) {}
    open fun onUserConnected(u: IUser?) {}
    open fun onUserStateUpdated(user: IUser?) {}
    open fun onUserJoinedChannel(u: IUser?, nuevo: IChannel?, viejo: IChannel?) {}
    open fun onUserTalkStateUpdated(user: IUser?) {}
    open fun onUserRemoved(u: IUser?, razon: String?) {}
    open fun onMessageLogged(message: IMessage?) {}
    open fun onPermissionDenied(reason: String?) {}
}

class HumlaException(mensaje: String) : Exception(mensaje)
