/*
 * Holds one run's engine settings, turns them into ReaderOptions together with a model's limits,
 * and parses them from comma-separated text. Parsing starts from the default arm and applies each
 * key=value pair in turn, so a later pair for the same key overrides an earlier one. The first
 * malformed pair stops parsing and yields a Wrong with its reason instead of an arm. The
 * constructor rejects thread counts outside THREADS, so every arm that is built, parsed or copied
 * has 2 or 4 threads.
 */
package com.lansavio.feature.reader

import com.lansavio.reader.ReaderOptions

/**
 * The engine's own choices for one run.
 */
data class ReaderArm(
    val prepacking: Prepacking = Prepacking.SESSION,
    val arena: Boolean = true,
    val threads: Int = DEFAULT_THREADS,
) {
    init {
        require(threads in THREADS) { "threads must be ${THREADS.joinToString(" or ")}" }
    }

    /**
     * Uses the same key=value form that parse accepts, so parsing a label gives back an equal arm.
     */
    val label: String
        get() = "prepack=${prepacking.key},arena=${if (arena) "on" else "off"},threads=$threads"

    /**
     * The prepacking fills three flags: OFF gives false, false, false; SESSION gives true, false,
     * true; ALL gives true, true, true. The arena fills the next two flags.
     */
    fun options(limits: ReaderLimits): ReaderOptions = ReaderOptions(
        threads,
        prepacking != Prepacking.OFF,
        prepacking == Prepacking.ALL,
        prepacking != Prepacking.OFF,
        arena,
        arena,
        limits.maxSourcePositions,
        limits.maxTargetPositions,
        limits.sourceVocabulary,
        limits.decoderStartId,
        limits.endId,
        limits.padId,
    )

    /** A malformed string is reported, not replaced by the default. */
    sealed interface Parsed {
        data class Arm(val arm: ReaderArm) : Parsed
        data class Wrong(val why: String) : Parsed
    }

    companion object {
        const val DEFAULT_THREADS = 4
        val THREADS = listOf(2, DEFAULT_THREADS)

        val DEFAULT = ReaderArm()

        /** Empty, `default`, or `prepack=session,arena=on,threads=4` in any order. */
        fun parse(text: String?): Parsed {
            val given = text?.trim().orEmpty()
            // Null, blank or whitespace-only text all give the default arm.
            if (given.isEmpty() || given == "default") return Parsed.Arm(DEFAULT)
            var arm = DEFAULT
            for (pair in given.split(',')) {
                // A pair without '=' gets an empty key and is reported as unknown. So is the empty
                // pair left by a trailing comma, as in "threads=2,".
                val key = pair.substringBefore('=', "").trim()
                val value = pair.substringAfter('=', "").trim()
                arm = when (key) {
                    "prepack" -> when (val v = Prepacking.entries.firstOrNull { it.key == value }) {
                        null -> return Parsed.Wrong("prepack takes session, all or off, not $value")
                        else -> arm.copy(prepacking = v)
                    }

                    "arena" -> when (value) {
                        "on" -> arm.copy(arena = true)
                        "off" -> arm.copy(arena = false)
                        else -> return Parsed.Wrong("arena takes on or off, not $value")
                    }

                    "threads" -> when (val n = value.toIntOrNull()?.takeIf { it in THREADS }) {
                        // A number that parses but is not listed, such as 3, also lands here.
                        null -> return Parsed.Wrong("threads takes ${THREADS.joinToString(" or ")}, not $value")
                        else -> arm.copy(threads = n)
                    }

                    else -> return Parsed.Wrong("unknown key ${pair.trim()} (keys: prepack, arena, threads)")
                }
            }
            return Parsed.Arm(arm)
        }
    }
}
