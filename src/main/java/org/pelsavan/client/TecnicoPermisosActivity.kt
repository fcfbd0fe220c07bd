/*
 * Builds a guided permissions screen in code: each step from TecnicoPermisos.pasos becomes a
 * colored card, and steps that are not ready get help text and an "Activar" button that runs the
 * step's action. The list is rebuilt in onResume and after every permission result, so returning
 * from a system dialog or from Settings shows the current state. Both the Continue button and the
 * Back behavior depend on TecnicoPermisos.faltaObligatorio. The public methods pedir,
 * pedirExcepcionBateria, abrir, avisar and conAviso give the step actions a way to act through
 * this activity.
 */
package org.pelsavan.client

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.PreferenceManager

/**
 * Pantalla guiada de permisos (español, paso a paso). Muestra cada paso de
 * la lista TecnicoPermisos y lo marca en verde cuando queda listo.
 * «Continuar» solo se habilita cuando no falta ningún paso obligatorio.
 */
class TecnicoPermisosActivity : AppCompatActivity() {

    /**
     * Filled by pintar; onCreate assigns it, and onResume runs after that, so pintar never sees it
     * uninitialized.
     */
    private lateinit var lista: LinearLayout
    private lateinit var continuar: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Converts 16dp to pixels; at density 2.0 this gives 32px of padding.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val cuerpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        cuerpo.addView(TextView(this).apply {
            text = "Antes de empezar"
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
        })
        cuerpo.addView(TextView(this).apply {
            text = "Este celular de Sentinela comparte su ubicación para " +
                "que Coordinación y el cliente vean dónde va el técnico. " +
                "Activa cada paso hasta que todos estén en verde."
            setPadding(0, pad / 2, 0, pad)
        })

        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cuerpo.addView(lista)

        continuar = Button(this).apply {
            text = "Continuar"
            // Finishing is reachable only while pintar leaves this button enabled, that is, when
            // no required step is missing.
            setOnClickListener { finish() }
        }
        cuerpo.addView(continuar)

        val scroll = ScrollView(this).apply { addView(cuerpo) }
        setContentView(scroll)

        // Margen de seguridad para los gestos / barra inferior del celular.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, windowInsets ->
            val bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            )
            // Replaces any padding on the ScrollView with the system bar sizes; cuerpo keeps its
            // own pad inside.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Consuming the insets stops them from reaching cuerpo, so the bar margins are not
            // applied twice.
            WindowInsetsCompat.CONSUMED
        }

        // Mientras falte un paso obligatorio, Back manda la app al fondo
        // en vez de cerrar esta pantalla.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (TecnicoPermisos.faltaObligatorio(this@TecnicoPermisosActivity)) {
                    // The activity stays alive in the background, so bringing the task forward
                    // returns to this screen.
                    moveTaskToBack(true)
                } else {
                    finish()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        pintar()
    }

    private fun pintar() {
        // Clearing first prevents duplicate cards, since pintar runs on every resume and every
        // permission result.
        lista.removeAllViews()
        val d = resources.displayMetrics.density
        val pad = (12 * d).toInt()
        for (paso in TecnicoPermisos.pasos(this)) {
            val listo = paso.listo(this)
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
                // Green means ready, red means a required step is missing, and amber means a
                // recommended step is missing.
                setBackgroundColor(
                    Color.parseColor(if (listo) "#E8F5E9"
                    else if (paso.obligatorio) "#FFEBEE" else "#FFF8E1")
                )
            }
            val marca = if (listo) "✅  " else if (paso.obligatorio) "❌  " else "⚠️  "
            card.addView(TextView(this).apply {
                text = marca + paso.titulo +
                    if (paso.obligatorio) "" else "  (recomendado)"
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
            })
            // Ready steps show only their title, without help text or a button.
            if (!listo) {
                card.addView(TextView(this).apply { text = paso.ayuda })
                card.addView(Button(this@TecnicoPermisosActivity).apply {
                    text = "Activar"
                    gravity = Gravity.CENTER
                    setOnClickListener { paso.accion(this@TecnicoPermisosActivity) }
                })
            }
            lista.addView(card)
            // Spacer between cards; at density 2.0 pad is 24px, so the gap is 12px.
            lista.addView(TextView(this).apply { setHeight(pad / 2) })
        }
        val falta = TecnicoPermisos.faltaObligatorio(this)
        continuar.isEnabled = !falta
        continuar.text = if (falta) "Faltan pasos obligatorios" else "Continuar"
    }

    // --- Acciones (llamadas desde la lista de permisos) ---

    fun pedir(vararg permisos: String) {
        // Request code 1 is fixed; onRequestPermissionsResult does not check it, so every result
        // is handled the same way.
        requestPermissions(arrayOf(*permisos), 1)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Repaints before dealing with a denial, so any permission that was granted turns green
        // even if another was refused.
        pintar()
        if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            // Denegado: si ya no volveremos a preguntar, llevar a Ajustes.
            val nuncaAVolver = permissions.none { shouldShowRequestPermissionRationale(it) }
            if (nuncaAVolver) {
                avisar("Android ya no pregunta. Se abre Ajustes: entra a " +
                    "Permisos → Ubicación → «Permitir todo el tiempo».")
                abrir(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
        }
    }

    fun pedirExcepcionBateria() {
        try {
            // Silences the lint warning for this restricted intent.
            @Suppress("BatteryLife")
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName"))
            )
        } catch (_: ActivityNotFoundException) {
            // Falls back to the general battery optimization list; abrir handles the case where
            // that screen is also missing.
            abrir(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    fun abrir(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // A missing Settings screen is reported with a toast instead of crashing.
            avisar("No se pudo abrir Ajustes.")
        }
    }

    fun avisar(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Aviso de ubicación: se muestra antes de pedir el permiso hasta que
     * el técnico lo acepta, y al aceptar corre [siAcepta].
     */
    fun conAviso(siAcepta: () -> Unit) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Acceptance is stored permanently, so after the first "Acepto" every later call runs
        // siAcepta straight away.
        if (prefs.getBoolean(TecnicoPermisos.KEY_AVISO_ACEPTADO, false)) {
            siAcepta()
            return
        }
        // Because the dialog is not cancelable, it closes only through its buttons; "Ahora no"
        // stores nothing and does not run siAcepta, so the dialog appears again on the next call.
        AlertDialog.Builder(this)
            .setTitle("Uso de tu ubicación")
            .setMessage(
                "Sentinela PTT recopila la ubicación de este celular para que " +
                "Coordinación y el cliente puedan ver dónde va el personal de campo " +
                "durante sus servicios y para registrar la hora de salida y de " +
                "llegada a cada domicilio, incluso cuando la app está cerrada o no " +
                "se está usando.\n\nLa ubicación solo se envía a los sistemas de " +
                "Sentinela, en el horario que marque la empresa, y nunca se vende " +
                "ni se comparte con terceros. Mientras se comparte, verás una " +
                "notificación fija."
            )
            .setCancelable(false)
            .setPositiveButton("Acepto") { _, _ ->
                prefs.edit().putBoolean(TecnicoPermisos.KEY_AVISO_ACEPTADO, true).apply()
                // Runs only after the flag has been written, so the action never runs without a
                // recorded acceptance.
                siAcepta()
            }
            .setNegativeButton("Ahora no", null)
            .show()
    }
}
