@file:JvmName("GreedySequenceKt")

package com.lansavio.domain.reading

/**
 * Non-overlapping left-to-right matches of `matchAt`: a non-empty match consumes its span, and where
 * none starts the scan advances with [PythonText.next] without producing output.
 */
fun findAll(text: String, matchAt: (Int) -> Int): List<String> {
    val out = ArrayList<String>()
    var pos = 0
    while (pos < text.length) {
        val end = matchAt(pos)
        // An empty match counts as none: nothing is emitted and the scan steps forward.
        if (end > pos) {
            out.add(text.substring(pos, end))
            pos = end
        } else {
            pos = PythonText.next(text, pos)
        }
    }
    return out
}
