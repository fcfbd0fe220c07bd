package org.pelsavan.client

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

/**
 * Tema claro y oscuro de la app. La elección se recuerda y se aplica a todas
 * las pantallas. Aquí están los colores, el modo, y los ajustadores que el resto
 * de la app usa para no repetir hex.
 */
object Tema {

    /** Clave de persistencia del tema elegido. */
    const val KEY = "tecnico_tema"

    // Colores fijos, los mismos en ambos temas.
    /** Naranja, FFE65100. */
    const val NARANJA = -0x19af00
    /** Verde de marca, FF8CB52B. */
    const val VERDE = -0x734ad5
    /** SOS, el único rojo intencional de la app. */
    const val SOS = -0x3bd8e1

    /** Paleta de UI. */
    class Paleta(
        val oscuro: Boolean,
        val bg: Int, val header: Int, val surface: Int, val line: Int,
        val text: Int, val muted: Int, val brand: Int,
        val chip: Int, val okBg: Int, val okTx: Int,
        val warnBg: Int, val warnTx: Int, val errBg: Int, val errTx: Int,
        val ptt: Int, val pttFg: Int, val pttApagado: Int,
        val primario: Int, val sobrePrimario: Int,
        val logo: Int,
    )

    /**
     * Colors are given without alpha, so each parses as fully opaque. A malformed hex throws when
     * this object is first initialised.
     */
    private fun c(hex: String): Int = Color.parseColor("#$hex")

    /**
     * Arguments are positional, so their order must match the Paleta constructor field for field,
     * or colors silently land in the wrong slots.
     */
    val CLARO: Paleta = Paleta(
        false,
        c("F3F5F9"), c("FFFFFF"), c("FFFFFF"), c("E2E7EF"),
        c("0E1B33"), c("55617A"), c("003A80"),
        c("E6EEF8"), c("EEF5DD"), c("4A6510"),
        c("FFF4E5"), c("8A4B00"), c("FDECEA"), c("A31F18"),
        c("003A80"), c("FFFFFF"), c("8A94A6"),
        c("003A80"), c("FFFFFF"),
        R.drawable.logo_sentinela,
    )

    val OSCURO: Paleta = Paleta(
        true,
        c("0B1424"), c("0F1B2E"), c("15233A"), c("24344F"),
        c("EAF0F8"), c("9BA9BE"), c("A9D24A"),
        c("1C2C47"), c("1C2E18"), c("A9D24A"),
        c("3A2A10"), c("FFC266"), c("3A1418"), c("FF8A80"),
        c("8CB52B"), c("0B1424"), c("3A4A63"),
        c("8CB52B"), c("0B1424"),
        R.drawable.logo_sentinela_blanco,
    )

    /** Aplica el modo guardado en todo el proceso. Llamar antes de las Activities. */
    fun aplicar(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        /**
         * A missing key or any value other than the two below means following the system setting.
         */
        val value = prefs.getString(KEY, "")
        val mode = when (value) {
            "claro" -> AppCompatDelegate.MODE_NIGHT_NO
            "oscuro" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        /**
         * This sets the mode process-wide, and AppCompat recreates started activities when it
         * changes.
         */
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun oscuro(context: Context): Boolean {
        // This reads the effective configuration, so under follow-system it reports what the
        // system currently resolves to.
        val mode = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        return mode == Configuration.UI_MODE_NIGHT_YES
    }

    fun paleta(context: Context): Paleta = if (oscuro(context)) OSCURO else CLARO

    /**
     * Alterna el modo respecto al actual, lo persiste y lo aplica a la app.
     */
    fun alternar(activity: Activity) {
        // Toggling flips what is shown now and saves an explicit choice. After the first toggle
        // the app never returns to following the system.
        val nowDark = oscuro(activity)
        // apply() writes to disk later but updates the in-memory preferences at once, so aplicar()
        // below already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString(KEY, if (nowDark) "claro" else "oscuro").apply()
        aplicar(activity)
    }

    // Conversión de dp a píxeles.

    fun dp(context: Context, value: Float): Int =
        (value * context.resources.displayMetrics.density).toInt()

    // Helpers de dibujo: rectangulo redondeado, ovalo (círculo), fondo con toque.

    fun redondo(color: Int, radio: Float, borde: Int = 0, colorBorde: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radio
            // The border is drawn only when its width is positive; otherwise colorBorde is
            // ignored.
            if (borde > 0) setStroke(borde, colorBorde)
        }

    fun ovalo(color: Int, borde: Int = 0, colorBorde: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            if (borde > 0) setStroke(borde, colorBorde)
        }

    /**
     * With a null mask the ripple is clipped to the fondo shape. The default is white at alpha
     * 0x33.
     */
    fun tocable(fondo: GradientDrawable, onda: Int = 0x33FFFFFF): RippleDrawable =
        RippleDrawable(ColorStateList.valueOf(onda), fondo, null)

    /**
     * ImageView con un icono teñido del color dado, escalado hacia adentro.
     */
    fun icono(context: Context, res: Int, color: Int): ImageView = ImageView(context).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(color)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Pone un icono al lado inicial del texto de un TextView, escalado a
     * `tamDp` y tintado al color dado.
     */
    fun conIcono(t: TextView, res: Int, color: Int, tamDp: Float = 16f) {
        // mutate() keeps the tint from leaking to other users of the same resource. An
        // unresolvable resource leaves the TextView untouched.
        val d = ContextCompat.getDrawable(t.context, res)?.mutate() ?: return
        val px = dp(t.context, tamDp)
        // setCompoundDrawablesRelative does not size drawables itself, so without bounds the icon
        // would not show.
        d.setBounds(0, 0, px, px)
        d.setTint(color)
        // This also clears any top, end or bottom drawable already set.
        t.setCompoundDrawablesRelative(d, null, null, null)
        t.compoundDrawablePadding = dp(t.context, 6f)
        t.gravity = Gravity.CENTER_VERTICAL
    }
}
