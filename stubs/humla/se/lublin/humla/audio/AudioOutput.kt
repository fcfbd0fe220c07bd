// Stand-in de la biblioteca Humla: salida de audio (solo el refuerzo de volumen, en mB).
package se.lublin.humla.audio

object AudioOutput {
    @JvmField
    var sRefuerzoMb = 0
}
