package org.pelsavan.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

import org.json.JSONObject

/**
 * Control de turno del técnico: guarda el último estado en preferencias y
 * registra la apertura o el cierre con foto contra /tech/app/turno.
 */
object TecnicoTurno {

    private const val KEY_PREGUNTADO = "tecnico_turno_preguntado"
    private const val KEY_ABIERTO = "tecnico_turno_abierto"
    private const val KEY_INICIO = "tecnico_turno_inicio"

    /** Datos del campo guardados, o null si no hay o no se pueden leer. */
    fun campo(context: Context): JSONObject? {
        val raw = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(TecnicoConfig.KEY_CAMPO, null) ?: return null
        // Malformed JSON is treated the same as having no saved data.
        return try { JSONObject(raw) } catch (_: Exception) { null }
    }

    /**
     * Day key in the device's local time zone. Locale.US keeps the digits in ASCII.
     */
    private fun hoy(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /** true si hoy todavía no se hizo la pregunta del turno. */
    fun tocaPreguntar(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PREGUNTADO, "") != hoy()

    /** Marca que hoy ya se preguntó. */
    fun yaPregunte(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putString(KEY_PREGUNTADO, hoy()).apply()
    }

    /** ¿El último estado guardado dice que hay un turno abierto? */
    fun abierto(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_ABIERTO, false)

    /** Texto de la franja del turno, o null si el campo no usa turno. */
    fun textoFranja(context: Context): String? {
        val campo = campo(context) ?: return null
        if (!campo.optBoolean("turno")) return null
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Reads the locally stored state, which is only as fresh as the last successful guardar().
        return if (prefs.getBoolean(KEY_ABIERTO, false)) {
            "⏱ Turno desde las " + prefs.getString(KEY_INICIO, "") + " · toca para terminarlo"
        } else {
            "⏱ Sin turno iniciado · toca aquí para iniciarlo"
        }
    }

    private fun guardar(context: Context, json: JSONObject?) {
        json ?: return
        // A missing reply or one without "ok" keeps the previously stored state.
        if (!json.optBoolean("ok")) return
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(KEY_ABIERTO, json.optBoolean("abierto"))
            .putString(KEY_INICIO, json.optString("inicio", ""))
            .apply()
    }

    /** Consulta el estado del turno en el servidor. */
    fun consultar(context: Context): Boolean? {
        val json = TecnicoAvisos.pedir(context, "/tech/app/turno") ?: return null
        guardar(context, json)
        return json.optBoolean("abierto")
    }

    /**
     * Registra la apertura o el cierre con la foto y, si la hay, la última
     * ubicación.
     * @return true si el servidor confirmó el registro.
     */
    fun registrar(context: Context, accion: String, foto: Uri): Boolean {
        val datos = JSONObject().put("accion", accion)
        // Any failure reading the photo, including the "sin foto" exception, is swallowed here.
        try {
            datos.put("foto", reducir(context, foto))
        } catch (_: Exception) {
            /* foto opcional: si no se pudo leer, se manda el registro sin ella */
        }
        // lat/lon are included only when a last location exists.
        TecnicoAvisos.ultimaUbicacion(context)?.let {
            datos.put("lat", it.latitude).put("lon", it.longitude)
        }
        val json = TecnicoAvisos.pedir(context, "/tech/app/turno", datos) ?: return false
        guardar(context, json)
        return json.optBoolean("ok")
    }

    /** Foto enderezada, lado mayor ≤ 800px, JPEG calidad 80 → base64 listo para subir. */
    @Throws(IOException::class)
    fun reducir(context: Context, uri: Uri): String {
        val cr = context.contentResolver
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the image dimensions, without loading any pixels.
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var muestra = 1
        val lado = max(opts.outWidth, opts.outHeight)
        // Halves by powers of two until the long side is ≤ 1600. For 4000 px: 4000/2 = 2000 is too
        // big, 4000/4 = 1000 fits, so muestra is 4.
        while (lado / muestra > 1600) muestra *= 2
        val bmp = cr.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = muestra
            })
        } ?: throw IllegalStateException("sin foto")
        // The stream is opened a third time because the earlier ones are already consumed. A
        // missing stream counts as normal orientation.
        val orientacion = cr.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
        } ?: ExifInterface.ORIENTATION_NORMAL
        // Straightened before measuring, so the scaling below uses the rotated width and height.
        val enderezada = FotoSello.enderezar(bmp, orientacion)
        // For example, 1000×750 gives 0.8, which produces 800×600. Images whose long side is
        // already ≤ 800 are left unscaled.
        val ajuste = 800f / max(enderezada.width, enderezada.height)
        val final = if (ajuste < 1f) Bitmap.createScaledBitmap(
            enderezada,
            (enderezada.width * ajuste).toInt(),
            (enderezada.height * ajuste).toInt(), true
        ) else enderezada
        val out = ByteArrayOutputStream()
        final.compress(Bitmap.CompressFormat.JPEG, 80, out)
        // NO_WRAP avoids line breaks inside the JSON string value.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
