package com.lansavio.ui.debug

/**
 * a cancellation the reader selftest asked for on purpose: [kind] says which stop, [ms] its delay.
 */
data class ReaderStop(val kind: Kind, val ms: Int) {

    enum class Kind(val key: String) {
        AFTER("stopafter"),
        LOAD("stopload"),
    }

    /** where the cancel came: inside the load, inside a run, or between runs. */
    enum class Where { IN_LOAD, IN_RUN, BETWEEN_RUNS }

    /** the line telling that this stop cancelled the reader, and where the cancel came. */
    fun line(where: Where): String =
        "Reader selftest cancelled: $label, the cancel came ${place(where)}; the reader is let go"

    /** the kind's key and the delay, like "stopafter 200". */
    val label: String get() = "${kind.key} $ms"

    private fun place(where: Where): String = when (kind) {
        Kind.AFTER -> if (where == Where.IN_RUN) "inside a Run" else "between Runs"
        Kind.LOAD -> if (where == Where.IN_LOAD) "inside the load" else "after the load"
    }
}
