package org.pelsavan.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * La checada de entrada/salida del radio: ubicación, foto sellada y una cola persistente que
 * se manda por HTTP con reintento.
 *
 * Cada petición lleva puerto, usuario y clave del radio; el celular no elige empresa.
 */
object PttChecada {

    private const val TAG = "PttChecada"
    private const val KEY_CONFIG = "ptt_checada_config"
    private const val KEY_EN_CAMARA = "ptt_checada_en_camara"
    private const val TIMEOUT_MS = 10_000
    private const val REINTENTO_MIN_MS = 60_000L

    const val FOTO_LADO_MAX = 1280
    const val ENTRADA = "entrada"
    const val SALIDA = "salida"

    class Config(
        val exigeLugar: Boolean,
        val exigeFoto: Boolean,
        val lugares: List<PttGeocerca.Lugar>,
        val entradaHoy: String?,
        val salidaHoy: String?,
        /** false si salió de lo guardado y no de la red. */
        val deRed: Boolean
    )

    private fun credenciales(c: Context): JSONObject? {
        val cfg = RadioService.leerConfig(c) ?: return null
        val usuario = cfg.optString("username")
        if (usuario.isEmpty()) return null
        return JSONObject()
            .put("puerto", cfg.optInt("port"))
            .put("usuario", usuario)
            .put("clave", cfg.optString("password"))
    }

    private fun prefs(c: Context) = PreferenceManager.getDefaultSharedPreferences(c)

    private fun cola(c: Context) = PttCola(File(c.filesDir, "checadas"))

    /** Checadas en disco esperando su red. */
    fun pendientes(c: Context): Int = cola(c).cuantas()

    internal fun post(ruta: String, cuerpo: JSONObject, base: String = BuildConfig.FARO_BASE): Pair<Int, JSONObject?>? {
        return try {
            val conn = URL(base.trimEnd('/') + ruta).openConnection() as HttpURLConnection
            // Connect and read time out separately, so one call can take about 20 s.
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            val code = conn.responseCode
            // Statuses of 400 and above are read from errorStream. If that is null, the body is
            // empty.
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            conn.disconnect()
            // A body that is not JSON still returns the status code, paired with null. The outer
            // null is reserved for no response at all.
            code to (try { JSONObject(body) } catch (_: Exception) { null })
        } catch (e: Exception) {
            // null = no hubo respuesta que leer
            Log.w(TAG, "Sin respuesta de $ruta: ${e.message}")
            null
        }
    }

    /** La configuración del radio configurado. null si no hay manera de obtenerla.
     *  lugares: [{lat,lon,radio_m,nombre}] */
    fun config(c: Context): Config? {
        val cred = credenciales(c) ?: return null  // sin credenciales no hay radio, y sin radio no hay nada que pedir
        // The cache is keyed by radio. For example, port 7000 and user "u1" give "7000|u1", so a
        // config saved for another radio is never reused.
        val radio = cred.optInt("puerto").toString() + "|" + cred.optString("usuario")
        val r = post("/ptt/app/config", cred)
        val resp = r?.second
        if (r != null && r.first == 200 && resp != null && resp.optBoolean("ok")) {
            // se guarda solo si respondió bien, junto con el radio al que pertenece
            prefs(c).edit().putString(
                KEY_CONFIG, JSONObject().put("radio", radio).put("config", resp).toString()
            ).apply()
            return leerConfig(resp, deRed = true)
        }
        // red caída (r == null) o denegado (!ok): lo guardado, solo si es el mismo radio que se pidió
        val cache = try {
            // The return inside the try exits config() itself. With nothing saved and no usable
            // response, the result is null.
            JSONObject(prefs(c).getString(KEY_CONFIG, null) ?: return null)
        } catch (_: Exception) { return null }
        if (cache.optString("radio") != radio) return null
        return cache.optJSONObject("config")?.let { leerConfig(it, deRed = false) }
    }

    /** Los canales permitidos según la config guardada de este radio, en minúsculas; null si no hay. */
    fun canalesPermitidos(c: Context): Set<String>? {
        val cred = credenciales(c) ?: return null
        val radio = cred.optInt("puerto").toString() + "|" + cred.optString("usuario")
        // solo la cache, nunca la red
        val cache = try {
            JSONObject(prefs(c).getString(KEY_CONFIG, null) ?: return null)
        } catch (_: Exception) { return null }
        if (cache.optString("radio") != radio) return null
        val cfg = cache.optJSONObject("config") ?: return null
        val canales = cfg.optJSONArray("canales") ?: return null
        // Names are lowercased and empty ones dropped. An empty "canales" array gives an empty
        // set, while a missing one gives null.
        return (0 until canales.length()).map { canales.optString(it).lowercase() }
            .filter { it.isNotEmpty() }.toSet()
    }

    internal fun leerConfig(j: JSONObject, deRed: Boolean): Config {
        val ls = ArrayList<PttGeocerca.Lugar>()
        j.optJSONArray("lugares")?.let { la ->
            for (i in 0 until la.length()) {
                val o = la.optJSONObject(i) ?: continue
                val lat = o.optDouble("lat")
                val lon = o.optDouble("lon")
                val radio = o.optDouble("radio_m")
                // optDouble gives NaN for missing or non-numeric fields, so places lacking lat,
                // lon or radio_m are skipped.
                if (lat.isNaN() || lon.isNaN() || radio.isNaN()) continue
                ls.add(PttGeocerca.Lugar(o.optString("nombre", "Lugar de trabajo"), lat, lon, radio))
            }
        }
        val h = j.optJSONObject("horario_hoy")
        return Config(
            exigeLugar = j.optBoolean("exige_lugar"),
            exigeFoto = j.optBoolean("exige_foto"),
            lugares = ls,
            entradaHoy = h?.optString("entrada")?.takeIf { it.isNotEmpty() },
            salidaHoy = h?.optString("salida")?.takeIf { it.isNotEmpty() },
            deRed = deRed
        )
    }

    /**
     * Una posición fresca y con precisión de [buenaM] metros o mejor, esperando hasta [maxMs].
     * Si no llega una buena, la más precisa de las recientes (menos de dos minutos); null si no hay.
     */
    fun ubicacionFresca(
        c: Context,
        maxMs: Long,
        buenaM: Float = 30f
    ): Location? {
        // Without location permission, this returns null immediately without waiting.
        if (!PttTurno.permisoUbicacion(c)) return null
        val ahora = System.currentTimeMillis()
        // la última, si es reciente y buena; si no, hay que esperar una
        PttTurno.GPS.ultima?.let { loc ->
            if (ahora - loc.time < 30_000L && loc.hasAccuracy() && loc.accuracy <= buenaM) return loc
        }
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var mejor: Location? = null
        val listo = CountDownLatch(1)
        val oyente = object : LocationListener {
            override fun onLocationChanged(l: Location) {
                // The listener runs on the main looper while the calling thread waits on the
                // latch, so access to mejor is synchronized. Call this off the main thread;
                // otherwise no update can arrive before maxMs runs out.
                synchronized(this@PttChecada) {
                    if (mejor == null || l.accuracy < mejor!!.accuracy) mejor = l
                    // The latch opens only for a fix with accuracy of buenaM or better. Weaker
                    // fixes are kept in mejor, but the wait still lasts the full maxMs.
                    if (l.hasAccuracy() && l.accuracy <= buenaM) listo.countDown()
                }
            }
            @Deprecated("Android < 10")
            override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderDisabled(p: String) {}
            override fun onProviderEnabled(p: String) {}
        }
        val proveedores = listOfNotNull(
            LocationManager.GPS_PROVIDER.takeIf { PttTurno.ubicacionPrecisa(c) },
            LocationManager.NETWORK_PROVIDER
        )
        var pidio = false
        for (prov in proveedores) {
            try {
                if (lm.isProviderEnabled(prov)) {
                    lm.requestLocationUpdates(prov, 1000L, 0f, oyente, Looper.getMainLooper())
                    pidio = true
                }
            } catch (e: RuntimeException) { Log.w(TAG, "Sin $prov", e) }
        }
        // When no provider is enabled, there is no waiting, only the lastKnown fallback.
        if (pidio) listo.await(maxMs, TimeUnit.MILLISECONDS)
        // Updates are removed on both timeout and success, so the listener never outlives the
        // call.
        try { lm.removeUpdates(oyente) } catch (_: Exception) {}
        val mejorVivo: Location? = synchronized(this@PttChecada) { mejor }
        // Any fix received during the wait wins, however imprecise. The lastKnown fallback is used
        // only when nothing arrived.
        mejorVivo?.let { return it }
        // lastKnown de todos: alguno puede estar fresco aunque los updates no hayan llegado a tiempo
        val posibles = buildList {
            proveedores.forEach { prov -> try { lm.getLastKnownLocation(prov)?.let(::add) } catch (_: Exception) {} }
            PttTurno.GPS.ultima?.let(::add)
        }
        // Freshness is measured from ahora, taken before the wait, so a long maxMs leaves less
        // room. Returns null when every candidate is older than two minutes.
        return posibles.filter { fresca(ahora, it) }.minByOrNull { it.accuracy }
    }

    private fun fresca(ahora: Long, loc: Location?) =
        loc != null && ahora - loc.time < 120_000L

    /**
     * Arma el sobre de la checada: credenciales, tipo, hora, ubicación y el lugar de trabajo en
     * que cae, si cae en alguno.
     */
    fun armar(c: Context, tipo: String, loc: Location?, cfg: Config?): JSONObject {
        // Without credentials, the envelope carries no puerto, usuario or clave.
        val j = credenciales(c) ?: JSONObject()
        // Hora is in seconds, and registrar derives the queue key from it together with tipo.
        j.put("tipo", tipo).put("hora", System.currentTimeMillis() / 1000)
        if (loc != null) {
            j.put("lat", loc.latitude).put("lon", loc.longitude)
                .put("precision", if (loc.hasAccuracy()) loc.accuracy.toInt() else JSONObject.NULL)
            val resultado = PttGeocerca.evaluar(
                loc.latitude, loc.longitude, loc.accuracy.toDouble(), cfg?.lugares ?: emptyList()
            )
            // Lugar is filled in only when the position falls inside one of the configured places.
            j.put("lugar", (if (resultado.dentro) resultado.lugar?.nombre else null) ?: JSONObject.NULL)
            j.put("fuera_m", resultado.fueraM ?: JSONObject.NULL)
        } else {
            // sin ubicación manda los campos igual, en null
            j.put("lat", JSONObject.NULL).put("lon", JSONObject.NULL)
                .put("precision", JSONObject.NULL).put("lugar", JSONObject.NULL)
                .put("fuera_m", JSONObject.NULL)
        }
        return j
    }

    /** Guarda la checada ya armada en las preferencias. */
    fun guardarEnCamara(c: Context, checada: JSONObject) =
        prefs(c).edit().putString(KEY_EN_CAMARA, checada.toString()).apply()

    fun verEnCamara(c: Context): JSONObject? = try {
        prefs(c).getString(KEY_EN_CAMARA, null)?.let { JSONObject(it) }
    } catch (_: Exception) { null }

    /** La lee y la borra de las preferencias. El archivo de la foto no se toca. */
    fun sacarDeCamara(c: Context): JSONObject? {
        val r = verEnCamara(c)
        // The key is removed even when the saved value could not be parsed.
        prefs(c).edit().remove(KEY_EN_CAMARA).apply()
        return r
    }

    /** Un solo archivo: la foto nueva sobre la anterior. */
    fun archivoFoto(c: Context): File = File(File(c.cacheDir, "fotos").apply { mkdirs() }, "checada.jpg")

    /** Encola la checada y trata de mandar lo pendiente: ENVIADA si no quedó nada en la cola. */
    @Throws(IOException::class)
    fun registrar(c: Context, checada: JSONObject): Resultado {
        // clave estable por hora y tipo
        val llave = PttCola.llave(checada.optLong("hora"), checada.optString("tipo"))
        cola(c).encolar(llave, checada.toString())
        // mandarPendientes returns what is left in the queue. An older checada that is still
        // pending makes this one GUARDADA even if this one was sent.
        return if (mandarPendientes(c) == 0) Resultado.ENVIADA else Resultado.GUARDADA
    }

    @Volatile
    private var ultimoIntento = 0L

    /** Vacía la cola en orden, con reintento. Lo llaman registrar() y reintentarSiToca(). */
    fun mandarPendientes(c: Context): Int {
        // registrar also sets this, so a manual send pushes back the one-minute throttle of
        // reintentarSiToca.
        ultimoIntento = SystemClock.elapsedRealtime()
        return cola(c).mandar(System.currentTimeMillis() / 1000) { contenido ->
            enviarUna(contenido)
        }
    }

    internal fun enviarUna(contenido: String, base: String = BuildConfig.FARO_BASE): PttCola.Envio =
        clasificar(post("/ptt/app/checada", JSONObject(contenido), base))

    /** Qué hacer con la checada según la respuesta de un POST. */
    internal fun clasificar(r: Pair<Int, JSONObject?>?) = when {
        // null = no hubo respuesta: se reintenta
        r == null -> PttCola.Envio.REINTENTAR
        // A 200 without ok:true is retried, not dropped.
        r.first == 200 && r.second?.optBoolean("ok") == true -> PttCola.Envio.OK
        // el servidor la rechazó: se descarta
        r.first == 400 || r.first == 422 -> PttCola.Envio.RECHAZADA
        else -> PttCola.Envio.REINTENTAR
    }

    /** Config de un endpoint concreto, sin tocar la caché. */
    internal fun configDe(base: String, cred: JSONObject): Config? {
        // Unlike config(), this never writes to the cache and never falls back to it.
        val r = post("/ptt/app/config", cred, base) ?: return null
        val resp = r.second
        return if (r.first == 200 && resp != null && resp.optBoolean("ok")) leerConfig(resp, deRed = true)
        else null
    }

    /** Manda lo pendiente en un hilo propio, a lo más una vez por minuto. */
    fun reintentarSiToca(c: Context) {
        // elapsedRealtime is used so that changes to the wall clock cannot skip or stall the
        // throttle.
        if (SystemClock.elapsedRealtime() - ultimoIntento < REINTENTO_MIN_MS) return
        ultimoIntento = SystemClock.elapsedRealtime()
        // The thread holds only the application context, never the caller's.
        val app = c.applicationContext
        Thread {
            try {
                if (cola(app).cuantas() > 0) mandarPendientes(app)
            } catch (e: Exception) {
                // una subida fallida no tumba al llamador
                Log.w(TAG, e)
            }
        }.start()
    }

    /** JPEG enderezado, escalado y sellado, en Base64 NO_WRAP; null si no se pudo preparar. */
    fun fotoBase64(c: Context, uri: Uri, sello: List<String>): String? = try {
        val res = c.contentResolver
        // primera vuelta solo por dimensiones, para no cargar la foto completa
        var muestra = 1
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        res.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // potencia de 2 hasta que el lado mayor quede en 2560 o menos
        while (maxOf(opts.outWidth, opts.outHeight) / muestra > 2560) muestra *= 2
        val original = res.openInputStream(uri).use { s ->
            BitmapFactory.decodeStream(s, null, BitmapFactory.Options().apply { inSampleSize = muestra })
        } ?: error("sin foto")
        // el giro de la foto viene en el EXIF
        val orient = res.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        val enderezada = FotoSello.enderezar(original, orient)
        // escalada, nunca estirada: los dos lados con la misma razón
        val f = FOTO_LADO_MAX / maxOf(enderezada.width, enderezada.height).toFloat()
        val escalada = if (f < 1f) Bitmap.createScaledBitmap(
            enderezada, (enderezada.width * f).toInt(), (enderezada.height * f).toInt(), true
        ) else enderezada
        // Canvas needs a mutable bitmap, so the stamp is drawn on an ARGB_8888 copy.
        val lienzo = escalada.copy(Bitmap.Config.ARGB_8888, true)
        sellar(Canvas(lienzo), lienzo.width, lienzo.height, sello)
        // calidad: parte en 82 y baja de 8 en 8 hasta caber en FOTO_MAX_BYTES o llegar a 30
        var q = 82
        var bytes: ByteArray
        do {
            val b = ByteArrayOutputStream()
            lienzo.compress(Bitmap.CompressFormat.JPEG, q, b)
            bytes = b.toByteArray()
            q -= 8
        } while (bytes.size > FOTO_MAX_BYTES && q >= 30)
        // NO_WRAP keeps line breaks out of the string that goes into the JSON.
        Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (e: Exception) {
        Log.w(TAG, "No se pudo preparar la foto", e)
        null
    }

    const val FOTO_MAX_BYTES = 300 * 1024

    /** Los renglones del sello de la foto: tipo, fecha y hora; radio; lugar. */
    fun sello(tipo: String, radio: String, lugar: String?): List<String> {
        // The date uses a Mexican Spanish locale. An empty radio and a null lugar are left out, so
        // there are one to three lines.
        return listOf<String?>(
            "Faro Radio \u00b7 " + tr(if (tipo == ENTRADA) "Entrada" else "Salida") +
                " \u00b7 " + SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("es", "MX")).format(Date()),
            radio.ifEmpty { null }, lugar
        ).filterNotNull()
    }

    private fun sellar(c: Canvas, ancho: Int, alto: Int, renglones: List<String>) {
        // banda oscura abajo con el texto en blanco, proporcional al lado mayor
        val escala = maxOf(ancho, alto) / 42f
        val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = escala
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(3f, 1f, 1f, Color.BLACK)
        }
        val separacion = escala * 1.35f
        val alturaBanda = separacion * renglones.size + escala * 0.6f
        c.drawRect(
            0f, alto - alturaBanda, ancho.toFloat(),
            alto.toFloat(), Paint().apply { color = Color.argb(150, 0, 0, 0) }
        )
        renglones.forEachIndexed { i, r ->
            c.drawText(r, escala * 0.5f, alto - alturaBanda + separacion * (i + 1), letra)
        }
    }

    enum class Resultado { ENVIADA, GUARDADA }
}
