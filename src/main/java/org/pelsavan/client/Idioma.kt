package org.pelsavan.client

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.Locale

/**
 * Traducción en vivo a inglés de los textos de la app, a partir del diccionario
 * `i18n_en.json` de los assets. Sólo actúa cuando el idioma del sistema es inglés.
 */
object Idioma {

    private const val TAG = "Idioma"

    private const val ARCHIVO = "i18n_en.json"

    @Volatile private var app: Context? = null

    @Volatile private var dic: Diccionario? = null

    private val ESPACIOS = Regex("\\s+")

    private val MARCA = Regex("\\{(\\d)\\}")

    /** los textos sin ninguna letra se devuelven tal cual. */
    private val LETRA = Regex("[A-Za-zÁÉÍÓÚáéíóúÑñ¿¡]")

    class Diccionario(
        val exactos: Map<String, String>,
        val patrones: List<Patron>,
    )

    class Patron(
        val re: Regex,
        val en: String,
        /** números de las marcas {n} en el orden en que aparecen en la llave. */
        val orden: List<Int>,
        val largo: Int,
    )

    fun iniciar(c: Context) {
        app = c.applicationContext
    }

    /** Activo sólo si el idioma del sistema es inglés. */
    fun activo(): Boolean =
        Locale.getDefault().language == "en"

    fun tr(s: CharSequence?): String {
        val original = s?.toString() ?: return ""
        if (original.isEmpty() || !activo()) return original
        val d = diccionario() ?: return original
        return traducir(d, original)
    }

    /** Se arma una sola vez, de forma perezosa. */
    private fun diccionario(): Diccionario? {
        dic?.let { return it }
        synchronized(this) {
            // This is checked again under the lock so only one thread builds the dictionary.
            // Without a context nothing is cached, so a later call after iniciar still loads it.
            dic?.let { return it }
            val ctx = app ?: return null
            val raw = try {
                ctx.assets.open(ARCHIVO).bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Log.w(TAG, "Sin $ARCHIVO", e)
                "{}"
            }
            val armado = armar(raw)
            dic = armado
            return armado
        }
    }

    /** Colapsa los espacios seguidos en uno y recorta los extremos. */
    internal fun limpio(s: String): String = ESPACIOS.replace(s, " ").trim()

    /**
     * Las llaves sin marcas van a los exactos; las que tienen marcas {n} se vuelven patrones,
     * ordenados de la llave más larga a la más corta.
     */
    internal fun armar(json: String): Diccionario {
        val o = try {
            JSONObject(json)
        } catch (e: Exception) {
            Log.w(TAG, "Diccionario roto", e)
            JSONObject()
        }
        val exactos = HashMap<String, String>()
        val patrones = ArrayList<Patron>()
        o.keys().forEach { rawLlave ->
            val llave = limpio(rawLlave)
            val valor = o.optString(rawLlave)
            // Entries whose key is blank after cleanup, or whose value is empty, are dropped.
            if (llave.isEmpty() || valor.isEmpty()) return@forEach
            if (MARCA.containsMatchIn(llave)) {
                // For the key "{1} de {0}", orden is [1, 0]. Marker {0} in the English text then
                // reads capture group 2.
                val orden = MARCA.findAll(llave).map { it.groupValues[1].toInt() }.toList()
                val re = Regex(
                    "^" + MARCA.split(llave, 0).joinToString("(.+?)") {
                        if (it.isEmpty()) "" else Regex.escape(it)
                    } + "$",
                )
                patrones += Patron(re, valor, orden, llave.length)
            } else {
                exactos[llave] = valor
            }
        }
        // Longer keys are tried first, so a specific pattern wins over a shorter, more general one
        // that would also match.
        patrones.sortByDescending { it.largo }
        return Diccionario(exactos, patrones)
    }

    internal fun traducir(d: Diccionario, s: String): String {
        // Keys are cleaned the same way in armar, so extra inner spacing still finds a match.
        val p = limpio(s)
        if (p.isEmpty()) return s
        if (!LETRA.containsMatchIn(p)) return s
        var cuerpo: String? = d.exactos[p]
        if (cuerpo == null) {
            for (pt in d.patrones) {
                val m = pt.re.find(p) ?: continue
                cuerpo = MARCA.replace(pt.en) { r ->
                    val pos = pt.orden.indexOf(r.groupValues[1].toInt())
                    val capturado = if (pos >= 0) m.groupValues[pos + 1] else ""
                    d.exactos[capturado] ?: capturado
                }
                break
            }
        }
        // With no match, or a translation equal to the input, the original is returned with its
        // spacing.
        if (cuerpo == null || cuerpo == p) return s
        // los espacios que había alrededor en el original vuelven tal cual.
        val ini = s.indexOfFirst { !it.isWhitespace() }
        val head = if (ini < 0) s else s.substring(0, ini)
        val fin = s.indexOfLast { !it.isWhitespace() }
        val tail = if (fin < 0) s else s.substring(fin + 1)
        return head + cuerpo + tail
    }
}

/** abreviatura de [Idioma.tr]. */
fun tr(s: CharSequence?): String = Idioma.tr(s)
