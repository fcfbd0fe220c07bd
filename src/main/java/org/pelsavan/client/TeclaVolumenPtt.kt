package org.pelsavan.client

import android.media.AudioManager
import androidx.media.VolumeProviderCompat

/**
 * Teclas de volumen → PTT: subir activa el PTT; bajar baja el volumen de la
 * música y sincroniza el volumen mostrado.
 */
class TeclaVolumenPtt(
    maximo: Int,
    private val app: RadioService,
    actual: Int,
) : VolumeProviderCompat(VOLUME_CONTROL_RELATIVE, maximo, actual) {
    override fun onAdjustVolume(dir: Int) {
        // Upward presses trigger the PTT. A direction of 0 is ignored.
        if (dir > 0) {
            app.teclaVolumen()
        } else if (dir < 0) {
            // Bajar sigue bajando el volumen de la música.
            app.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            // The reported volume is reset to the actual music level so the shown volume matches
            // it.
            currentVolume = app.audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }
}
