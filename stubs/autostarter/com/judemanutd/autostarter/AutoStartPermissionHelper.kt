// Stand-in de la librería AutoStarter (com.judemanutd.autostarter), que ningún registro sirve:
// reconoce a las marcas con pantalla de autoinicio por Build.MANUFACTURER y abre los ajustes de la app.
package com.judemanutd.autostarter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

class AutoStartPermissionHelper private constructor() {

    fun isAutoStartPermissionAvailable(context: Context, onlyIfSupported: Boolean): Boolean =
        Build.MANUFACTURER.lowercase() in MARCAS

    /** Con [open], abre los ajustes de esta app; devuelve si se pudo. */
    fun getAutoStartPermission(context: Context, open: Boolean, newTask: Boolean): Boolean {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (!open) return intent.resolveActivity(context.packageManager) != null
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    companion object {
        private val MARCAS = setOf(
            "xiaomi", "redmi", "poco", "oppo", "vivo", "huawei", "honor",
            "letv", "asus", "oneplus", "realme", "samsung",
        )
        private val instancia = AutoStartPermissionHelper()

        fun getInstance() = instancia
    }
}
