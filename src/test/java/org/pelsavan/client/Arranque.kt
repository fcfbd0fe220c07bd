package org.pelsavan.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * El arranque de la app aquí, donde Robolectric hace de Android: no es una prueba (no comprueba
 * nada). Levanta los servidores sustitutos, entra al portal como en el WebView, da los permisos
 * como quien toca «Permitir», abre TecnicoActivity como el lanzador, deja que se configure y
 * corre los servicios que la app pidió. Imprime la pantalla y deja target/pantalla.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {

    @Test
    fun arrancar() {
        val (a, pedidos) = Ayudas.configurarApp()
        pedidos.forEach { Ayudas.correr(it) }
        Ayudas.esperar { RadioService.estado.conectado }

        println("=== Pantalla de TecnicoActivity ===")
        val raiz = a.window.decorView
        imprimir(raiz, 0)
        val foto = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(foto))
        File("target/pantalla.png").outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Radio: " + RadioService.estado.texto)
        println("Captura: target/pantalla.png")
    }

    private fun imprimir(v: View, n: Int) {
        if (v.visibility != View.VISIBLE) return
        val texto = when (v) {
            is TextView -> v.text?.toString()
            is WebView -> v.url
            else -> null
        }?.takeIf { it.isNotBlank() }
        if (texto != null || v !is ViewGroup) println("  ".repeat(n) + v.javaClass.simpleName + (texto?.let { ": $it" } ?: ""))
        if (v is ViewGroup) for (i in 0 until v.childCount) imprimir(v.getChildAt(i), n + 1)
    }
}
