package org.pelsavan.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Dibuja sobre una foto un pie con la fecha, la ubicacion y la unidad.
 */
object FotoSello {

    private const val TAG = "FotoSello"
    private const val LADO_MAX = 1600 // px del lado mayor

    /**
     * Lee la imagen de `uri`, la endereza segun el EXIF, la reduce a
     * [LADO_MAX] px por lado, le dibuja el sello y la guarda como JPEG en
     * `destino`.
     *
     * Con [galeria], el pie lleva la fecha en que se tomo la foto segun el
     * EXIF, ademas de la hora de subida.
     *
     * Ante cualquier error devuelve false.
     */
    fun sellar(
        context: Context,
        uri: Uri,
        destino: Uri = uri,
        galeria: Boolean = false,
    ): Boolean {
        return try {
            val resolver = context.contentResolver
            // primero solo las dimensiones, para elegir el submuestreo
            val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opciones)
            }
            var muestreo = 1
            // Halves until the longer side is at most 2 * LADO_MAX, so the final scaling always
            // has enough pixels. For example, 8000 px gives muestreo 4 (2000 px). If the bounds
            // could not be read, the sizes stay -1 and muestreo stays 1.
            while (max(opciones.outWidth, opciones.outHeight) / muestreo > LADO_MAX * 2) {
                muestreo *= 2
            }
            // Each decode consumes its stream, so the uri is opened again. A null bitmap aborts
            // with false.
            val original = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = muestreo })
            } ?: throw IllegalStateException("no se pudo leer la foto")

            // A third stream is opened for the EXIF. If it cannot be read, the exception reaches
            // the catch and the whole stamping returns false.
            val exif = resolver.openInputStream(uri)?.use {
                ExifInterface(it)
            }
            val orientacion = exif?.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            ) ?: ExifInterface.ORIENTATION_NORMAL

            // The photo is rotated before the factor is taken, so the limit applies to the upright
            // image. For example, 2000x1500 gives 0.8, which is 1600x1200. Smaller images are
            // never enlarged.
            val escalado = enderezar(
                original,
                orientacion,
            ).let { girada ->
                val factor = LADO_MAX.toFloat() / max(girada.width, girada.height)
                if (factor >= 1f) {
                    girada
                } else {
                    Bitmap.createScaledBitmap(
                        girada,
                        (girada.width * factor).toInt(),
                        (girada.height * factor).toInt(),
                        true,
                    )
                }
            }
            // Canvas needs a mutable bitmap, and decoded or scaled bitmaps may not be mutable.
            val sellado = escalado.copy(Bitmap.Config.ARGB_8888, true)
            val obturador = if (galeria) tomada(exif) else null
            dibujar(
                context,
                Canvas(sellado),
                sellado.width,
                sellado.height,
                obturador,
            )

            // "wt" truncates, so when destino is the source uri a smaller JPEG leaves no tail of
            // the old file.
            resolver.openOutputStream(destino, "wt")?.use {
                sellado.compress(Bitmap.CompressFormat.JPEG, 85, it)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo sellar la foto", e)
            false
        }
    }

    /**
     * Only pure rotations are applied. Mirrored or transposed orientations return the bitmap
     * unchanged.
     */
    fun enderezar(b: Bitmap, orientacion: Int): Bitmap {
        val grados = when (orientacion) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return b
        }
        val m = Matrix().apply { postRotate(grados) }
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }

    private fun dibujar(
        context: Context,
        c: Canvas,
        ancho: Int,
        alto: Int,
        tomada: String? = null,
    ) {
        val ultima = TecnicoAvisos.ultimaUbicacion(context)
        val unidad = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(TecnicoConfig.KEY_UNIT, "") ?: ""
        // Con fecha de galeria el pie lleva esa fecha y la hora de subida; si
        // no, la hora actual y la ultima ubicacion si tiene menos de 10 minutos.
        // La unidad va al final solo si esta configurada.
        val hora = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("es", "MX")).format(Date())
        val lineas = if (tomada != null) {
            listOfNotNull(
                "Sentinela · De galería",
                tomada,
                "Subida: $hora",
                unidad.takeIf { it.isNotEmpty() },
            )
        } else {
            // Locale.US keeps a dot as the decimal separator. Accuracy is truncated to whole
            // meters.
            listOfNotNull(
                "Sentinela · $hora",
                ultima?.takeIf { System.currentTimeMillis() - it.time < 600_000 }
                    ?.let {
                        "%.5f, %.5f  (±%d m)".format(
                            Locale.US,
                            it.latitude,
                            it.longitude,
                            it.accuracy.toInt(),
                        )
                    } ?: "Sin GPS reciente",
                unidad.takeIf { it.isNotEmpty() },
            )
        }

        // 1/45 of the longer side, e.g. 1600 px gives about 35.6 px text and 48 px lines. Three
        // lines take a band of about 165 px.
        val tamano = max(ancho, alto) / 45f
        val pintura = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = tamano
            typeface = Typeface.DEFAULT_BOLD

            // The shadow keeps white text readable where the dark band is faint.
            setShadowLayer(3f, 1f, 1f, Color.BLACK)
        }
        val alturaLinea = tamano * 1.35f
        val alturaBloque = lineas.size * alturaLinea + tamano * 0.6f
        val yBase = alto - alturaBloque
        c.drawRect(
            0f,
            yBase,
            ancho.toFloat(),
            alto.toFloat(),
            Paint().apply { color = Color.argb(150, 0, 0, 0) },
        )
        // The first baseline sits one line height below the top of the band.
        lineas.forEachIndexed { indice, linea ->
            c.drawText(
                linea,
                tamano * 0.5f,
                yBase + alturaLinea * (indice + 1),
                pintura,
            )
        }
    }

    /**
     * Cuando se tomo la fotografia segun el EXIF (DateTimeOriginal o, si
     * falta, DateTime). Sin fecha legible, el pie dice "fecha desconocida".
     */
    private fun tomada(exif: ExifInterface?): String {
        val crudo = exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?: exif?.getAttribute(ExifInterface.TAG_DATETIME)
        val fecha = crudo?.let {
            try {
                // Locale.US keeps the parsing of EXIF digits independent of the device language.
                // An unparseable value falls back to "fecha desconocida".
                SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)
            } catch (e: Exception) {
                null
            }
        }
        val visible = fecha?.let {
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "MX")).format(it)
        }
        return "Tomada: ${visible ?: "fecha desconocida"}"
    }
}
