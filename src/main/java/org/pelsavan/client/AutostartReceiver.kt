package org.pelsavan.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.preference.PreferenceManager

/** Tras reiniciar el celular y con la alarma de 15 minutos: vuelve a levantar rastreo y radio. */
class AutostartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status", false)) return
        try {
            TecnicoConfig.iniciarRastreo(context)
        } catch (e: Exception) {
            // Android 12+ puede negar arrancar un servicio en primer plano desde el fondo.
            Log.w("AutostartReceiver", e)
        }
        RadioService.iniciar(context)
    }
}
