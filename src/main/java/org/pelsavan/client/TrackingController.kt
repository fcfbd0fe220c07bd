/*
 * Reports location fixes to a server, either sending each one directly or first storing it in a
 * local database and draining that queue. Buffered positions move through a loop: read fetches the
 * oldest stored position, send posts it, and delete removes it and reads again, until the queue is
 * empty. Failures schedule a delayed read on the main-thread handler, and a network change from
 * offline to online restarts the loop. The callbacks share isOnline, isWaiting and activa. start
 * begins updates and stop cancels them, including any pending retry.
 */
package org.pelsavan.client

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.preference.PreferenceManager

class TrackingController(
    private val context: Context
) : PositionProvider.PositionListener, NetworkManager.NetworkHandler {

    private val handler = Handler(Looper.getMainLooper())
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val positionProvider = PositionProviderFactory.create(context, this)
    private val databaseHelper = DatabaseHelper(context)
    private val networkManager = NetworkManager(context, this)

    /**
     * Read once at construction, so later preference changes only take effect in a new controller.
     */
    private val url: String = preferences.getString("url", context.getString(R.string.settings_url_default_value))!!
    private val buffer: Boolean = preferences.getBoolean("buffer", true)

    // Endpoints a los que se envía la posición. [0] es la URL principal; [1] es la URL
    // alternativa en LAN, si está configurada y difiere de la principal. Se envía al
    // endpoint [activa] y, si falla, se cae al siguiente.
    private val urls: List<String> = listOfNotNull(
        url,
        preferences.getString(TecnicoConfig.KEY_URL_LAN, null)?.takeIf { it.isNotBlank() && it != url },
    )

    // Índice de [urls] del último envío correcto; los siguientes envíos arrancan por aquí.
    private var activa = 0

    /**
     * Starts from the network state at construction and is then kept current by onNetworkUpdate.
     */
    private var isOnline: Boolean = networkManager.isOnline
    /**
     * True once read found the queue empty, meaning the loop has stopped. The next successful
     * write then restarts it.
     */
    private var isWaiting: Boolean = false

    fun start() {
        if (isOnline) {
            // Drains positions buffered before this start, if already online.
            read()
        }
        try {
            positionProvider.startUpdates()
        } catch (e: SecurityException) {
            Log.w(TAG, e)
        }
        networkManager.start()
    }

    fun stop() {
        networkManager.stop()
        try {
            positionProvider.stopUpdates()
        } catch (e: SecurityException) {
            Log.w(TAG, e)
        }
        // Drops any retry still queued by postDelayed, so no read runs after stop.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPositionUpdate(position: Position) {
        // Control de horario: solo se reporta posición dentro del horario
        // configurado. Se ignora cualquier fix recibido fuera de él.
        if (!TecnicoConfig.enHorario(context)) {
            return
        }
        StatusActivity.addMessage(context.getString(R.string.status_location_update))
        if (buffer) {
            write(position)
        } else {
            send(position)
        }
    }

    /**
     * Position errors are ignored, and updates keep coming from the provider.
     */
    override fun onPositionError(error: Throwable) {
    }

    override fun onNetworkUpdate(isOnline: Boolean) {
        val status = if (isOnline) {
            context.getString(R.string.status_network_online)
        } else {
            context.getString(R.string.status_network_offline)
        }
        StatusActivity.addMessage(status)
        // Only an offline-to-online transition restarts the loop, so repeated online notices do
        // not start parallel read chains.
        if (!this.isOnline && isOnline) {
            read()
        }
        this.isOnline = isOnline
    }

    private fun log(action: String, position: Position?) {
        var message = action
        if (position != null) {
            message += " (" +
                    "id:" + position.id +
                    " time:" + (position.time.time / 1000) +
                    " lat:" + position.latitude +
                    " lon:" + position.longitude +
                    ")"
        }
        Log.d(TAG, message)
    }

    private fun write(position: Position) {
        log("write", position)
        databaseHelper.insertPositionAsync(position, object : DatabaseHelper.DatabaseHandler<Unit> {
            override fun onComplete(success: Boolean, result: Unit) {
                // When the loop is still running it will reach this row by itself, so read is only
                // called here if it had stopped on an empty queue.
                if (success && isOnline && isWaiting) {
                    read()
                    isWaiting = false
                }
            }
        })
    }

    private fun read() {
        log("read", null)
        databaseHelper.selectPositionAsync(object : DatabaseHelper.DatabaseHandler<Position?> {
            override fun onComplete(success: Boolean, result: Position?) {
                if (success) {
                    if (result == null) {
                        isWaiting = true
                    } else if (result.deviceId == preferences.getString("id", null)) {
                        send(result)
                    } else {
                        delete(result)
                    }
                } else {
                    retry()
                }
            }
        })
    }

    private fun delete(position: Position) {
        log("delete", position)
        databaseHelper.deletePositionAsync(position.id, object : DatabaseHelper.DatabaseHandler<Unit> {
            override fun onComplete(success: Boolean, result: Unit) {
                if (success) {
                    read()
                } else {
                    retry()
                }
            }
        })
    }

    /**
     * Envía la posición al endpoint activo. Si falla prueba el siguiente [intento];
     * al primer envío correcto promueve ese host a activo y, con buffer, borra la
     * posición. Si ningún host la recibe, con buffer se reintenta después.
     */
    private fun send(position: Position, intento: Int = 0) {
        log("send", position)
        // The index wraps around the list. With two urls, activa = 1 and intento = 1, the index is
        // (1 + 1) % 2 = 0, so the primary URL is tried after the LAN one fails.
        val indice = (activa + intento) % urls.size
        RequestManager.sendRequestAsync(
            ProtocolFormatter.formatRequest(urls[indice], position),
            object : RequestManager.RequestHandler {
                override fun onComplete(success: Boolean) {
                    if (success) {
                        // Later sends start at the host that just worked.
                        activa = indice
                        if (buffer) {
                            // delete then calls read, which sends the next buffered position.
                            delete(position)
                        }
                    } else if (intento + 1 < urls.size) {
                        send(position, intento + 1)
                    } else {
                        StatusActivity.addMessage(context.getString(R.string.status_send_fail))
                        if (buffer) {
                            retry()
                        }
                    }
                }
            },
        )
    }

    private fun retry() {
        log("retry", null)
        // isOnline is checked when the delay ends. If offline then, onNetworkUpdate restarts the
        // loop once the network returns.
        handler.postDelayed({
            if (isOnline) {
                read()
            }
        }, RETRY_DELAY.toLong())
    }

    companion object {
        private const val TAG = "TrackingController"
        /**
         * In milliseconds, as postDelayed expects, so this is 30 seconds.
         */
        private const val RETRY_DELAY = 30 * 1000
    }
}
