// Stand-in de la biblioteca Humla: solo el destino de voz (VoiceTarget.Target) del protocolo Mumble.
package se.lublin.humla.protobuf

object Mumble {
    object VoiceTarget {
        class Target(val sessionList: List<Int>) {
            class Builder {
                private val sesiones = ArrayList<Int>()
                fun addAllSession(v: Iterable<Int>) = apply { sesiones.addAll(v) }
                fun build() = Target(sesiones.toList())
            }

            companion object {
                @JvmStatic
                fun newBuilder() = Builder()
            }
        }
    }
}
