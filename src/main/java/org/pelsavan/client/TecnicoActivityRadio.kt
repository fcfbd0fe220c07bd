package org.pelsavan.client

import android.content.Intent
import android.view.KeyEvent
import android.widget.LinearLayout

/** Panel de la radio de TecnicoActivity (visible mientras RadioService.tieneRadio). */
internal class PanelRadio(private val a: TecnicoActivity) {
    val vista by lazy { LinearLayout(a) }
    fun onStart() {}
    fun onStop() {}
    fun onResume() {}
    fun onPause() {}
    fun intent(intent: Intent?) {}
    /** Teclas de volumen como PTT; true si se consumió. */
    fun tecla(abajo: Boolean, event: KeyEvent): Boolean = false
}
