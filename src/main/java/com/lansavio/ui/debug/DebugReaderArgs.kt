package com.lansavio.ui.debug

import com.lansavio.domain.model.ReaderModelId
import com.lansavio.feature.reader.ReaderArm

/** Parsed launch extras of a debug reader run. Every extra but `variant` has a default; a
 *  missing or unknown variant and any bad value come back as [Wrong] with a message to show. */
sealed interface DebugReaderArgs {
    data class Wrong(val why: String) : DebugReaderArgs

    /**
     * Fetch a model's files. [mobile] comes from the `mobile` extra, false when absent.
     */
    data class Download(val model: ReaderModelId, val mobile: Boolean) : DebugReaderArgs

    /**
     * Tokenize only, reading [input] and writing to [out].
     */
    data class Tokenizer(
        val model: ReaderModelId,
        val input: String,
        val out: String,
        val dir: String? = null,
    ) : DebugReaderArgs

    data class Reader(
        val model: ReaderModelId,
        val input: String,
        val out: String,
        val arm: ReaderArm,
        val beam: Int,
        val worstCase: Boolean,
        val cold: Boolean,
        /** Set by the `firststep` extra. */
        val firstStep: Boolean,
        /** At most this many input lines, or all when null. */
        val lines: Int?,
        /** Directory override from the `dir` extra; also names the output when set. */
        val dir: String? = null,
        /** Optional cut, from either the after or the load stop extra, in ms. */
        val stop: ReaderStop? = null,
    ) : DebugReaderArgs {
        /** Human-readable summary of the run's settings. */
        val label: String
            get() = run {
                // These locals shadow the properties of the same name, but each `if` on the right
                // still reads the property.
                val cold = if (cold) ", cold" else ""
                val firstStep = if (firstStep) ", first steps" else ""
                val worst = if (worstCase) ", worst case" else ""
                val lines = lines?.let { ", at most $it lines" }.orEmpty()
                val cut = stop?.let { ", ${it.label}" }.orEmpty()
                "${arm.label}, beam $beam$cold$firstStep$worst$lines$cut"
            }
    }

    companion object {
        /** Default input of a reader run. */
        const val READER_INPUT = "flores200_devtest.mal.txt"

        /** Default input of a tokenizer run. */
        const val V0B_INPUT = "v0b_inputs.tsv"

        fun reader(extras: Map<String, String>): DebugReaderArgs {
            // Checks stop at the first failure, so only one message comes back. A bad variant
            // hides any later bad extra.
            val model = ReaderModelId.ofVariant(extras["variant"])
                ?: return Wrong("no variant ${extras["variant"]}, only int8 or fp16")
            val arm = when (val parsed = ReaderArm.parse(extras["arm"])) {
                is ReaderArm.Parsed.Arm -> parsed.arm
                is ReaderArm.Parsed.Wrong -> return Wrong(parsed.why)
            }
            // An absent beam means 4. A present one, even blank after trimming, must parse into
            // 1..8.
            val beam = extras["beam"]?.trim()?.let { raw ->
                raw.toIntOrNull()?.takeIf { it in 1..8 } ?: return Wrong("beam takes 1-8, not $raw")
            } ?: 4
            val worstCase = flag(extras, "worstcase") ?: return Wrong("worstcase takes true or false")
            val cold = flag(extras, "cold") ?: return Wrong("cold takes true or false")
            val firstStep = flag(extras, "firststep") ?: return Wrong("firststep takes true or false")
            // Lines must be positive. Absent leaves null, which means every line.
            val lines = extras["lines"]?.trim()?.let { raw ->
                raw.toIntOrNull()?.takeIf { it > 0 } ?: return Wrong("lines takes a count, not $raw")
            }
            val afterRaw = extras[ReaderStop.Kind.AFTER.key]?.trim()
            val loadRaw = extras[ReaderStop.Kind.LOAD.key]?.trim()
            // Only one cut per run: giving both stop extras is rejected here, before either value
            // is parsed.
            if (afterRaw != null && loadRaw != null) {
                return Wrong("stopafter and stopload don't go together")
            }
            val cut = when {
                afterRaw != null -> ReaderStop.Kind.AFTER to afterRaw
                loadRaw != null -> ReaderStop.Kind.LOAD to loadRaw
                else -> null
            }
            // Zero ms is accepted, while negative or non-integer values are not. The message names
            // whichever extra was given.
            val stop = cut?.let { (kind, raw) ->
                val ms = raw.toIntOrNull()?.takeIf { it >= 0 }
                    ?: return Wrong("${kind.key} takes a number of ms, not $raw")
                ReaderStop(kind, ms)
            }
            val dir = extras["dir"]?.trim()
            val input = extras["input"]?.trim() ?: READER_INPUT
            val out = extras["out"]?.trim()
                ?: readingsName(dir ?: model.variant, arm, beam, worstCase, firstStep, lines, input, stop, cold)
            return Reader(model, input, out, arm, beam, worstCase, cold, firstStep, lines, dir, stop)
        }

        /**
         * Default output file name, built from every setting that differs from the defaults.
         */
        private fun readingsName(
            model: String,
            arm: ReaderArm,
            beam: Int,
            worstCase: Boolean,
            firstStep: Boolean,
            lines: Int?,
            input: String,
            stop: ReaderStop?,
            cold: Boolean,
        ): String {
            // '=' and ',' from the arm label become '-' so they stay out of the file name, e.g.
            // "a=1,b=2" gives "a-1-b-2".
            val recipe = arm.label.replace('=', '-').replace(',', '-')
            // ".txt" is stripped before ".mal", so "set.mal.txt" gives "-set" and "x.v2.txt" gives
            // "-x-v2".
            val source = if (input == READER_INPUT) "" else
                "-" + input.removeSuffix(".txt").removeSuffix(".mal").replace('.', '-')
            val worst = if (worstCase) "-worstcase" else ""
            val first = if (firstStep) "-firststep" else ""
            val lineCap = lines?.let { "-lines$it" }.orEmpty()
            val cut = stop?.let { "-${it.kind.key}${it.ms}" }.orEmpty()
            val coldName = if (cold) "-cold" else ""
            // With every default, only model, recipe and beam remain, e.g.
            // "readings-int8-<recipe>-beam4.tsv".
            return "readings-$model-$recipe-beam$beam$worst$first$lineCap$source$cut$coldName.tsv"
        }

        fun download(extras: Map<String, String>): DebugReaderArgs {
            val model =
                ReaderModelId.ofVariant(extras["variant"]) ?: return wrongVariant(extras)
            val mobile = flag(extras, "mobile") ?: return Wrong("mobile takes true or false")
            return Download(model, mobile)
        }

        fun tokenizer(extras: Map<String, String>): DebugReaderArgs {
            val model =
                ReaderModelId.ofVariant(extras["variant"]) ?: return wrongVariant(extras)
            val dir = extras["dir"]?.trim()
            val input = extras["input"]?.trim() ?: V0B_INPUT
            // With `dir` "d", the default output is "v0b-d.tsv".
            val out = extras["out"]?.trim() ?: "v0b-${dir ?: model.variant}.tsv"
            return Tokenizer(model, input, out, dir)
        }

        private fun wrongVariant(extras: Map<String, String>) =
            Wrong("no variant ${extras["variant"]}, only int8 or fp16")

        /** Flag extras are optional and default false; anything but `true` or `false` comes back
         *  null (the caller decides the message). */
        private fun flag(extras: Map<String, String>, name: String): Boolean? =
            when (extras[name]?.trim()) {
                // Matching is case-sensitive, so "TRUE" or "1" gives null rather than true.
                null, "false" -> false
                "true" -> true
                else -> null
            }
    }
}
