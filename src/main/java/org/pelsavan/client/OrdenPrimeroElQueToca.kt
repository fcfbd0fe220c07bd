package org.pelsavan.client

import kotlin.comparisons.compareValues

/** Ordena pares poniendo primero los cuyo `first` es igual a [toca]. */
class OrdenPrimeroElQueToca(private val toca: String) : Comparator<Pair<*, *>> {
    /**
     * Matching pairs give false, which sorts before true. All other pairs compare equal.
     */
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues(a.first != toca, b.first != toca)
}
