package org.pelsavan.client

import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pantalla con los últimos mensajes de estado del rastreo, el más nuevo arriba. */
class StatusActivity : AppCompatActivity() {

    private lateinit var lista: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = Tema.paleta(this)
        val pad = Tema.dp(this, 16f)
        val cuerpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        cuerpo.addView(TextView(this).apply {
            text = tr("Estado del rastreo")
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(p.text)
            setPadding(0, 0, 0, pad / 2)
        })
        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cuerpo.addView(lista)
        val scroll = ScrollView(this).apply {
            setBackgroundColor(p.bg)
            addView(cuerpo)
        }
        setContentView(scroll)
        // Margen para las barras del sistema, como en TecnicoPermisosActivity.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onStart() {
        super.onStart()
        visible = this
        pintar()
    }

    override fun onStop() {
        if (visible === this) visible = null
        super.onStop()
    }

    private fun pintar() {
        lista.removeAllViews()
        val p = Tema.paleta(this)
        if (mensajes.isEmpty()) {
            lista.addView(TextView(this).apply { text = tr("Sin mensajes todavía"); setTextColor(p.muted) })
        }
        for ((hora, texto) in mensajes.reversed()) {
            lista.addView(TextView(this).apply {
                text = "$hora  ${tr(texto)}"
                setTextColor(p.text)
                setPadding(0, Tema.dp(context, 4f), 0, Tema.dp(context, 4f))
            })
        }
    }

    companion object {
        private const val MAXIMO = 50
        private val mensajes = ArrayDeque<Pair<String, String>>()
        private var visible: StatusActivity? = null

        /** Guarda el mensaje con su hora; llamar desde el hilo principal. */
        fun addMessage(message: String) {
            val hora = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            mensajes.addLast(hora to message)
            while (mensajes.size > MAXIMO) mensajes.removeFirst()
            visible?.pintar()
        }
    }
}
