// Stand-in para pruebas del portal Odoo (sesión por cookie, órdenes, /tech/app/* y
// /nomina/app/checada), con estado en memoria sembrado desde datos.json.
package servidores

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Portal(d: JSONObject) : Servidor("portal", 8069) {
    class Tecnico(val login: String, val password: String, val name: String, val unidad: JSONObject)
    data class Orden(val id: Int, val name: String, val cliente: String, val sitio: String, val lat: Double,
        val lon: Double, val radioM: Int, val patrulla: Boolean, val tecnico: String, var sale: Long, var estado: String)
    val tecnicos = d.getJSONArray("tecnicos").mapa {
        Tecnico(it.getString("login"), it.getString("password"), it.getString("name"), it.getJSONObject("unidad"))
    }
    val empleados: JSONArray = d.getJSONArray("empleados")
    val ordenes = CopyOnWriteArrayList(d.getJSONArray("ordenes").mapa {
        Orden(it.getInt("id"), it.getString("name"), it.getString("cliente"), it.getString("sitio"),
            it.getDouble("lat"), it.getDouble("lon"), it.getInt("radio_m"), it.getBoolean("patrulla"),
            it.getString("tecnico"), System.currentTimeMillis() + it.getLong("sale_en_min") * 60_000, it.getString("estado"))
    })
    /** session_id → login. */
    val sesiones = ConcurrentHashMap<String, String>()
    /** login → clave del celular que pidió la configuración. */
    val claves = ConcurrentHashMap<String, String>()
    // Lo recibido: el cuerpo JSON tal cual más "tecnico" (login); turnos además "ms", sos "abierta".
    val llegadas = CopyOnWriteArrayList<JSONObject>()
    val sos = CopyOnWriteArrayList<JSONObject>()
    val salud = CopyOnWriteArrayList<JSONObject>()
    val turnos = CopyOnWriteArrayList<JSONObject>()
    val checadas = CopyOnWriteArrayList<JSONObject>()

    private fun ok() = JSONObject().put("ok", true)
    private fun error(e: String) = JSONObject().put("ok", false).put("error", e)
    private fun resumen(o: Orden) = JSONObject().put("id", o.id).put("name", o.name).put("cliente", o.cliente).put("sitio", o.sitio)

    private fun formulario(error: String) = "<h1>Portal</h1>" + (if (error.isEmpty()) "" else "<p class=\"error\">$error</p>") +
        "<form method=\"post\" action=\"/web/login\"><input name=\"login\"><input type=\"password\" name=\"password\">" +
        "<button type=\"submit\">Entrar</button></form>"

    override fun atender(p: Pet) {
        // No CSRF token is asked for or checked. Odoo's /web/login rejects a POST that lacks a
        // valid csrf_token.
        if (p.ruta == "/web/login") {
            if (p.metodo != "POST") return p.html(formulario(""))
            val f = form(p.cuerpo)
            val t = tecnicos.find { it.login == f["login"] && it.password == f["password"] }
                ?: return p.html(formulario("Usuario o contraseña incorrectos"))
            val sid = UUID.randomUUID().toString().replace("-", "")
            sesiones[sid] = t.login
            return p.ir("/web", "Set-Cookie" to "session_id=$sid; Path=/; HttpOnly")
        }
        val t = p.cookie("session_id")?.let { sesiones[it] }?.let { l -> tecnicos.find { it.login == l } }
            ?: return p.ir("/web/login")
        val mias = ordenes.filter { it.tecnico == t.login }
        val b = (p.cuerpoJson() ?: JSONObject()).put("tecnico", t.login)
        val ruta = p.ruta
        when {
            ruta == "/web" -> p.html("<h1>${t.name}</h1><ul>" +
                mias.joinToString("") { "<li><a href=\"/tech/order/${it.id}\">${it.name} · ${it.cliente}</a></li>" } + "</ul>")
            ruta.startsWith("/tech/order/") -> {
                val partes = ruta.removePrefix("/tech/order/").split("/")
                val o = mias.find { it.id == partes[0].toIntOrNull() } ?: return p.responder(404, "No existe")
                if (partes.getOrNull(1) == "salir" && p.metodo == "POST") {
                    if (o.estado == "asignada") o.estado = "en_camino"
                    return p.ir("/tech/order/${o.id}")
                }
                p.html("<h1>${o.name}</h1><p>${o.cliente}</p><p>${o.sitio}</p><p id=\"estado\">${o.estado}</p>" +
                    "<form method=\"post\" action=\"/tech/order/${o.id}/salir\"><button type=\"submit\">SALIR AL SITIO</button></form>")
            }
            ruta == "/tech/app/config" -> {
                p.query["key"]?.let { claves[t.login] = it }
                val u = JSONObject(t.unidad.toString())
                u.put("unit", u.remove("name")).put("server_url", "http://127.0.0.1:5055/")
                p.json(u.put("ok", true))
            }
            ruta == "/tech/app/avisos" -> p.json(ok()
                .put("por_salir", JSONArray(mias.filter {
                    !it.patrulla && it.estado == "asignada" && it.sale <= System.currentTimeMillis()
                }.map(::resumen)))
                .put("patrullajes", JSONArray(mias.filter { it.patrulla && it.estado == "asignada" }.map(::resumen))))
            ruta == "/tech/app/campo" -> p.json(ok()
                .put("en_curso", mias.any { it.estado == "en_sitio" })
                .put("en_camino", JSONArray(mias.filter { it.estado == "en_camino" }.map {
                    resumen(it).put("lat", it.lat).put("lon", it.lon).put("radio_m", it.radioM).put("patrulla", it.patrulla)
                })))
            ruta == "/tech/app/llegada" -> {
                val o = mias.find { it.id == b.optInt("order_id", -1) } ?: return p.json(error("orden_desconocida"))
                o.estado = "en_sitio"
                llegadas.add(b)
                p.json(ok())
            }
            ruta == "/tech/app/sos" -> {
                if (b.optBoolean("cancelar")) sos.filter { it.get("tecnico") == t.login }.forEach { it.put("abierta", false) }
                else sos.add(b.put("abierta", true))
                p.json(ok())
            }
            ruta == "/tech/app/salud" -> { salud.add(b); p.json(ok()) }
            ruta == "/tech/app/turno" -> {
                fun abierto() = turnos.lastOrNull { it.get("tecnico") == t.login }?.takeIf { it.get("accion") == "abrir" }
                if (p.metodo == "POST") {
                    val a = b.optString("accion")
                    if (a != "abrir" && a != "cerrar") return p.json(error("accion_invalida"))
                    if ((a == "abrir") != (abierto() != null)) turnos.add(b.put("ms", System.currentTimeMillis()))
                }
                val u = abierto()
                p.json(ok().put("abierto", u != null)
                    .put("inicio", u?.let { hhmm(it.getLong("ms"), t.unidad.optString("timezone", "America/Matamoros")) } ?: ""))
            }
            ruta == "/nomina/app/checada" -> {
                if (p.metodo != "POST") return p.json(ok().put("empleados", empleados))
                val e = b.optInt("empleado_id", -1)
                if (empleados.mapa { it.getInt("id") }.none { it == e }) return p.json(error("empleado_desconocido"))
                val tipo = b.optString("tipo")
                if (tipo != "entrada" && tipo != "salida") return p.json(error("tipo_invalido"))
                if (checadas.none { it.optString("id") == b.optString("id") }) checadas.add(b)
                p.json(ok())
            }
            else -> p.responder(404, "No existe")
        }
    }
}
