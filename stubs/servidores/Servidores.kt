// Stand-in para pruebas: arranca los servidores falsos con que habla la app (portal Odoo,
// Faro, receptor de posiciones y Mumble) desde stubs/servidores/datos.json.
package servidores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import se.lublin.humla.servidor.Canal
import se.lublin.humla.servidor.ServidorMumble
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Servidores {
    lateinit var datos: JSONObject
    lateinit var portal: Portal
    lateinit var faro: Faro
    lateinit var posiciones: Posiciones
    lateinit var mumble: ServidorMumble

    /** Estado nuevo en cada llamada; antes de escuchar apaga lo que hubiera en cada puerto. */
    fun iniciar(): Servidores {
        datos = JSONObject(File("stubs/servidores/datos.json").readText())
        portal = Portal(datos)
        faro = Faro(datos)
        posiciones = Posiciones(datos)
        listOf(portal, faro, posiciones).forEach { it.arrancar() }
        iniciarMumble(datos.getJSONObject("mumble"))
        return this
    }

    private fun iniciarMumble(m: JSONObject) {
        if (::mumble.isInitialized) mumble.detener()
        mumble = ServidorMumble(m.getString("host"), m.getInt("puerto"), m.optString("clave").ifEmpty { null }).iniciar()
        val canales = HashMap<String, Canal>()
        m.getJSONArray("canales").mapa {
            canales[it.getString("nombre")] = mumble.canal(it.getString("nombre"), canales[it.optString("padre")] ?: mumble.raiz)
        }
        m.getJSONArray("usuarios").mapa {
            mumble.usuario(it.getString("nombre"), canales[it.getString("canal")] ?: mumble.raiz, it.optString("comentario").ifEmpty { null })
        }
    }

    fun detener(nombre: String) = listOf(portal, faro, posiciones).first { it.nombre == nombre }.detener()

    /** Inicia sesión en el portal por HTTP; da la cookie "session_id=..." o null si no entra. */
    fun entrar(login: String, password: String): String? {
        val con = URL("http://127.0.0.1:${portal.puerto}/web/login").openConnection() as HttpURLConnection
        con.instanceFollowRedirects = false
        con.requestMethod = "POST"
        con.doOutput = true
        con.outputStream.use { it.write("login=${URLEncoder.encode(login, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray()) }
        val c = con.getHeaderField("Set-Cookie")?.substringBefore(";")
        return c.takeIf { con.responseCode == 303 }
    }
}

/** Un servidor HTTP en 127.0.0.1; con [caido] responde 503. */
abstract class Servidor(val nombre: String, val puerto: Int) {
    @Volatile var caido = false
    private val clave get() = "servidores.http.$puerto"

    abstract fun atender(p: Pet)

    fun arrancar() {
        // System.getProperties() es de la JVM: lo comparten los classloaders de Robolectric.
        (System.getProperties().remove(clave) as? HttpServer)?.stop(0)
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
        s.createContext("/") { ex ->
            val p = Pet(ex)
            try {
                if (caido) p.json(JSONObject().put("ok", false), 503) else atender(p)
            } catch (e: Exception) {
                e.printStackTrace()
                p.responder(500, e.toString(), "text/plain")
            }
        }
        s.start()
        System.getProperties()[clave] = s
    }

    fun detener() { (System.getProperties().remove(clave) as? HttpServer)?.stop(0) }
}

/** Una petición y su respuesta. */
class Pet(private val ex: HttpExchange) {
    val metodo: String = ex.requestMethod
    val ruta: String = ex.requestURI.path
    val query = form(ex.requestURI.rawQuery)
    val cuerpo = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    fun cookie(n: String) = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
        .map { it.trim() }.firstOrNull { it.startsWith("$n=") }?.substringAfter("=")

    fun cuerpoJson() = try { JSONObject(cuerpo) } catch (_: Exception) { null }

    fun responder(codigo: Int, texto: String = "", tipo: String = "text/plain", vararg h: Pair<String, String>) {
        val b = texto.toByteArray()
        ex.responseHeaders.add("Content-Type", "$tipo; charset=utf-8")
        // Sin conexiones reutilizadas: un servidor reiniciado no deja sockets muertos en el cliente.
        ex.responseHeaders.add("Connection", "close")
        h.forEach { ex.responseHeaders.add(it.first, it.second) }
        ex.sendResponseHeaders(codigo, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
        ex.close()
    }

    fun json(o: JSONObject, codigo: Int = 200) = responder(codigo, o.toString(), "application/json")
    fun html(s: String) = responder(200, "<!DOCTYPE html><html><body>$s</body></html>", "text/html")
    fun ir(a: String, vararg h: Pair<String, String>) = responder(303, "", "text/html", "Location" to a, *h)
}

fun form(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

fun <T> JSONArray.mapa(f: (JSONObject) -> T) = (0 until length()).map { f(getJSONObject(it)) }

fun hhmm(ms: Long, zona: String = "America/Matamoros"): String =
    SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone(zona) }.format(Date(ms))
