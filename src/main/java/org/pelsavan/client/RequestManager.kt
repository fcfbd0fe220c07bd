package org.pelsavan.client

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Manda una petición HTTP en un hilo aparte; éxito es una respuesta 2xx. */
object RequestManager {

    private const val TAG = "RequestManager"
    private val principal = Handler(Looper.getMainLooper())

    interface RequestHandler {
        fun onComplete(success: Boolean)
    }

    fun sendRequestAsync(url: String, handler: RequestHandler) {
        thread {
            val ok = try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 15000
                    readTimeout = 15000
                    setFixedLengthStreamingMode(0)
                }
                try {
                    conn.outputStream.close()
                    conn.responseCode in 200..299
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, e)
                false
            }
            principal.post { handler.onComplete(ok) }
        }
    }
}
