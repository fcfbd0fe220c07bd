package org.pelsavan.client

import kotlin.comparisons.compareValues

/** Ordena textos alfabéticamente sin distinguir mayúsculas. */
class OrdenSinMayusculas : Comparator<String> {
    /**
     * lowercase() is locale-independent, so "Ana" and "ana" compare equal.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(), b.lowercase())
}
