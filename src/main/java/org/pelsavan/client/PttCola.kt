package org.pelsavan.client

import java.io.File

/**
 * Cola durable de transmisiones de voz pendientes de enviar.
 *
 * Cada transmision se guarda como un archivo en disco (listo para re-postear) y se borra
 * unicamente cuando el envio la acepta o la rechaza de forma definitiva.
 *
 * Es una clase sin dependencias de Android (solo java.io.File).
 *
 * Concurrencia: las operaciones que tocan disco (encolar, pendientes, mandar, quitar) se
 * serializan con el lock de la instancia.
 *
 * Limites: a lo sumo MAX_ARCHIVOS transmisiones y se purga lo mas viejo que MAX_DIAS para que el
 * almacenamiento quede acotado.
 */
class PttCola(private val carpeta: File) {

    /** Resultado del envio de una transmision para decidir si se conserva. */
    enum class Envio {
        /** Aceptada: se quita de la cola. */
        OK,

        /** Fallo transitorio: se conserva y se reintenta. */
        REINTENTAR,

        /** Rechazo definitivo: se quita de la cola y no se reenvia. */
        RECHAZADA
    }

    /** Guarda [contenido] bajo la llave [llave]. */
    @Synchronized
    fun encolar(llave: String, contenido: String) {
        carpeta.mkdirs()
        // Escribir a .tmp y renombrar: un archivo a medio escribir nunca aparece en pendientes().
        val tmp = File(carpeta, "$llave.tmp")
        tmp.writeText(contenido)
        val fin = File(carpeta, "$llave.json")
        // If the rename fails, for example onto an existing file, the old file is deleted and the
        // rename retried, so a repeated key replaces its earlier content.
        if (!tmp.renameTo(fin)) {
            fin.delete()
            tmp.renameTo(fin)
        }
        recortar()
    }

    /** Transmisiones pendientes (llave, contenido), de la mas vieja a la mas nueva. */
    @Synchronized
    fun pendientes(): List<Pair<String, String>> = archivos().mapNotNull { f ->
        runCatching { f.nameWithoutExtension to f.readText() }.getOrNull()
    }

    fun cuantas(): Int = archivos().size

    /** Quita una transmision ya aceptada (o que se decide no reintentar) para que no se reenvie. */
    @Synchronized
    fun quitar(llave: String) {
        File(carpeta, "$llave.json").delete()
    }

    /**
     * Intenta mandar de la mas vieja a la mas nueva con [enviar]; se detiene al primer REINTENTAR
     * para el siguiente intento. Purga lo que excede MAX_DIAS. Devuelve cuantas quedan.
     */
    @Synchronized
    fun mandar(ahoraEpoch: Long, enviar: (String) -> Envio): Int {
        // MAX_DIAS of 7 gives 604800 seconds. With ahoraEpoch 1000000 the limit is 395200, and an
        // entry exactly at the limit is kept.
        val limiteEdadSegundos = ahoraEpoch - MAX_DIAS * 24 * 3600
        // pendientes() and quitar() take the same instance lock, which is reentrant, so calling
        // them here does not block.
        for ((llave, contenido) in pendientes()) {
            // Purga por edad: la llave empieza con el epoch de captura.
            val horaLlave = llave.substringBefore('_').toLongOrNull() ?: 0L
            if (horaLlave < limiteEdadSegundos) {
                quitar(llave)
                continue
            }
            when (enviar(contenido)) {
                // Aceptada o rechazada de forma definitiva: en ambos casos sale de la cola.
                Envio.OK, Envio.RECHAZADA -> quitar(llave)
                // Un fallo en la mas vieja bloquea el resto para respetar el orden.
                Envio.REINTENTAR -> return cuantas()
            }
        }
        return cuantas()
    }

    private fun archivos(): List<File> =
        (carpeta.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .sortedWith(compareBy({ it.name.substringBefore('_').toLongOrNull() ?: 0L }, { it.name }))

    /** Tira las mas viejas si hay mas de MAX_ARCHIVOS. Llamado bajo el lock de encolar. */
    private fun recortar() {
        val todas = archivos()
        // Keeps the newest MAX_ARCHIVOS. With 103 files, the 3 first in archivos() order are
        // deleted.
        if (todas.size > MAX_ARCHIVOS) todas.take(todas.size - MAX_ARCHIVOS).forEach { it.delete() }
        // Los .tmp que quedan son escrituras rotas de un intento previo; archivos() ya los ignora,
        // asi que aqui se barren para que no crezcan.
        carpeta.listFiles { f -> f.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    companion object {
        const val MAX_ARCHIVOS = 100
        const val MAX_DIAS = 7L

        /**
         * llave(120, "voz") gives "120_voz". The prefix is what ordering and age purge read.
         */
        fun llave(horaEpoch: Long, tipo: String): String = "${horaEpoch}_$tipo"
    }
}
