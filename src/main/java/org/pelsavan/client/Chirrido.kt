package org.pelsavan.client

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlin.math.min
import kotlin.math.sin

/**
 * Notas cortas sintetizadas en vivo, sin archivos de audio: la forma de onda
 * se calcula al crear la pista y se carga en un AudioTrack estático que
 * [sonar] vuelve a tocar desde el inicio con un reload.
 */
class Chirrido(
    private val notas: List<Triple<Double, Int, Int>> = NOTAS,
) {

    private val pista: AudioTrack? = try {
        crear()
    } catch (e: Exception) {
        Log.w(TAG, e) // sin pista, sonar() no hace nada
        null
    }

    /** Toca el patrón completo desde el inicio. */
    fun sonar() {
        val p = pista ?: return
        try {
            // The reload needs a track that is not playing, so a pattern still sounding is stopped
            // first and starts over.
            if (p.playState == AudioTrack.PLAYSTATE_PLAYING) p.stop()
            // A static track leaves its playhead at the end after playing once, so it is rewound
            // here or the next play() would be silent.
            p.reloadStaticData()
            p.play()
        } catch (e: IllegalStateException) {
            Log.w(TAG, e)
        }
    }

    /**
     * After release pista stays non-null; a later sonar() fails with IllegalStateException, which
     * is logged.
     */
    fun liberar() = pista?.release()

    private fun crear(): AudioTrack {
        val muestras = sintetizar()
        // The buffer holds exactly the whole pattern at two bytes per 16-bit sample. An empty note
        // list gives a zero-size buffer, the builder throws, and pista stays null.
        val pista = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(MUESTREO)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(muestras.size * 2)
            .build()
        pista.write(muestras, 0, muestras.size) // stream estatico: va completo
        return pista
    }

    private fun sintetizar(): ShortArray {
        val salida = ArrayList<Short>()
        for ((frecuencia, milisegundos, pausaMilis) in notas) {
            // Integer division truncates, e.g. 44100 * 26 / 1000 = 1146 samples (1146.6).
            val largo = MUESTREO * milisegundos / 1000
            for (i in 0 until largo) {
                // rampa de ~2 ms (88 muestras) al inicio y al final de cada nota
                val rampa = min(min(i, largo - 1 - i), 88).toDouble() / 88
                // i restarts for each note, so every note starts at phase zero.
                val senal = sin(2 * Math.PI * frecuencia * (i.toDouble() / MUESTREO)) * rampa
                // At VOLUMEN 0.5 the peak is about 16383, well inside the Short range.
                salida.add((senal * VOLUMEN * Short.MAX_VALUE).toInt().toShort())
            }
            // silencio despues de cada nota
            val pausa = MUESTREO * pausaMilis / 1000
            repeat(pausa) { salida.add(0) }
        }
        return salida.toShortArray()
    }

    companion object {
        private const val TAG = "Chirrido"
        private const val MUESTREO = 44100
        private const val VOLUMEN = 0.5

        // (frecuencia Hz, duracion ms, silencio despues ms): tres notas a 1.8 kHz.
        private val NOTAS: List<Triple<Double, Int, Int>> = listOf(
            Triple(1800.0, 26, 23),
            Triple(1800.0, 25, 23),
            Triple(1800.0, 50, 0),
        )

        // dos notas que bajan de tono
        val NOTAS_SOLTO: List<Triple<Double, Int, Int>> = listOf(
            Triple(1400.0, 60, 20),
            Triple(950.0, 90, 0),
        )

        // tres notas graves iguales
        val NOTAS_OCUPADO: List<Triple<Double, Int, Int>> = listOf(
            Triple(480.0, 120, 80),
            Triple(480.0, 120, 80),
            Triple(480.0, 120, 0),
        )
    }
}
