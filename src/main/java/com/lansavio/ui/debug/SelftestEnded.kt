package com.lansavio.ui.debug

/** How a self-test ended, and the lines the status footer shows for it. */
sealed interface SelftestEnded {

    /** Ran end to end. [line] is the test's own summary line. */
    data class Ran(val line: String) : SelftestEnded

    /** Never started; [why] names the reason. */
    data class Refused(val why: String) : SelftestEnded

    /** Stopped part way; [memory] reports the memory left behind and [line]
     *  is the closing line of the run.
     */
    data class Stopped(val memory: String, val line: String) : SelftestEnded

    /** One footer line; [warn] marks it as a warning. */
    data class Line(val text: String, val warn: Boolean = false)

    /**
     * A Done outcome may still carry a Refused or Stopped value, so a refusal warns whether the
     * gate or the test itself refused. Stopped gives two lines, and the second has no name in
     * front of it.
     */
    companion object {

        /** The footer lines a run adds: warned when it was refused, stopped
         *  by a recording or failed; plain when it ran or stopped on its own.
         *
         *  @param name the name each line opens with
         *  @param outcome what the session gate settled
         */
        fun lines(name: String, outcome: DebugExclusive.Run<out SelftestEnded>): List<Line> =
            when (outcome) {
                is DebugExclusive.Run.Refused ->
                    listOf(Line("$name refused: ${outcome.why}", warn = true))
                // When a recording starts, the run ends with no outcome value, so there is no
                // memory or summary line to show; only the warning is added.
                DebugExclusive.Run.RecorderStarted ->
                    listOf(Line("$name stopped: a recording started; the reader is let go",
                        warn = true))
                is DebugExclusive.Run.Failed ->
                    listOf(Line("$name ${outcome.line}", warn = true))
                is DebugExclusive.Run.Done -> when (val ended = outcome.value) {
                    is Ran -> listOf(Line("$name ${ended.line}; AI service " +
                        (if (outcome.inForeground) "in" else "not in") + " the foreground"))
                    is Refused -> listOf(Line("$name refused: ${ended.why}", warn = true))
                    is Stopped -> listOf(
                        Line("$name: ${ended.memory}"),
                        Line(ended.line))
                }
            }
    }
}
