package org.pelsavan.client

import android.content.Intent
import android.webkit.WebChromeClient
import android.widget.LinearLayout

/** Checadas con foto, turno y fotos del portal de TecnicoActivity. */
internal class Checadas(private val a: TecnicoActivity) {
    /** Franja del turno, arriba. */
    val franja by lazy { LinearLayout(a) }
    val chromeClient = WebChromeClient()
    fun agregarControles(fila: LinearLayout) {}
    fun onResume() {}
    fun resultado(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
