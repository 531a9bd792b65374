package com.belbelio.aichat.internal

/**
 * The load knobs handed to llama.cpp. Each model's defaults come from
 * [ModelDefaults]; a debuggable, armed process can override them with
 * debug.lansavio.* properties.
 */
data class LoadSettings(
    /** Repack weights into the CPU's preferred tensor layout. */
    val repack: Boolean = true,

    /** Memory-map the model file. */
    val mmap: Boolean = true,

    /** Read weights with direct I/O, where the caller says it applies. */
    val directIo: Boolean = false,

    /** Full-size sliding window attention cache. */
    val swaFull: Boolean = true,

    /** q8_0 K and V caches instead of f16; the load line then reports flash attention on. */
    val kvQ8: Boolean = false,

    /** The context size the model starts at. */
    val nCtx: Int = DEFAULT_CONTEXT,

    /** llama.cpp's n_outputs_max; [BATCH_OUTPUTS] leaves it unset. */
    val nOutputsMax: Int = BATCH_OUTPUTS,

    /** Pace of the mmap copy walk in MB/s; [PACE_OFF] disables it. */
    val copyPaceMbPerSecond: Int = PACE_OFF,

    /** Keep a tied output.weight mapped rather than repacked; only matters with [repack] on. */
    val tiedOutputMapped: Boolean = false,

    /** Populate the mapping at load time. */
    val populate: Boolean = true,

    /** Start the load with a cold page cache. */
    val cold: Boolean = false,

    /** Pace of the pre-read in MB/s; 0 turns it off. */
    val preReadMbPerSecond: Int = 0,

    /** Drop the copy walk's chunks once read; see [dropsCopied] for when it applies. */
    val dropCopied: Boolean = false,
) {
    /**
     * directIoApplies is the caller's word on whether direct I/O can run for this file. The result
     * is one line, e.g. "llama.cpp repack=on mmap=on directio=off swa_full=off kv=q8_0 fa=on
     * ctx=4096 outputs=1 tiedout=mapped copypace=120 dropcopied=on".
     */
    fun describe(directIoApplies: Boolean): String {
        // This local shadows the property. It holds whether direct I/O actually runs, while
        // this.directIo stays the request; the directio field needs both to tell "unavailable"
        // apart.
        val directIo = directIo && directIoApplies
        return "llama.cpp repack=${repack.onOff}" +
            // mmap is reported off when direct I/O runs instead.
            " mmap=${(mmap && !directIo).onOff}" +
            // Asked for but not applicable shows as unavailable.
            " directio=${if (!this.directIo) "off" else if (directIo) "on" else "unavailable"}" +
            " swa_full=${swaFull.onOff}" +
            " kv=${if (kvQ8) "q8_0" else "f16"} fa=${if (kvQ8) "on" else "auto"}" +
            " ctx=$nCtx" +
            (if (nOutputsMax != BATCH_OUTPUTS) " outputs=$nOutputsMax" else "") +
            // Only reported where it takes effect, with repack on.
            (if (tiedOutputMapped && repack) " tiedout=mapped" else "") +
            (if (copyPaceMbPerSecond != PACE_OFF) " copypace=$copyPaceMbPerSecond" else "") +
            (if (dropsCopied(directIo)) " dropcopied=on" else "") +
            (if (!populate) " populate=off" else "") +
            (if (cold) " cold=on" else "")
     }

    /**
     * Whether the copied chunks are actually dropped: needs repack and mmap
     * on, and direct I/O not running.
     */
    fun dropsCopied(direct: Boolean) = dropCopied && repack && mmap && !direct

    companion object {
        /**
         * The settings a load runs with: [defaults], overridden by debug
         * properties only when the process is debuggable and armed.
         */
        fun forLoad(
            defaults: LoadSettings,
            debuggable: Boolean,
            armed: Boolean,
            read: (property: String) -> String,
            warn: (String) -> Unit,
        ): LoadSettings =
            if (debuggable && armed) fromProperties(defaults, read, warn) else defaults

        /** The value of one property, trimmed and lower-cased. */
        private fun propertyText(read: (property: String) -> String, property: String) =
            read(property).trim().lowercase()

        /**
         * The value of one debug.lansavio.llm.* property. Unset or empty is the
         * empty string, which every parser here takes as the default.
         */
        private fun propertyValue(read: (property: String) -> String, name: String) =
            propertyText(read, PROPERTY_PREFIX + name)

        /**
         * Input arrives trimmed and lower-cased, so "ON" and " 1 " both read as true.
         */
        private fun switchValue(
            read: (property: String) -> String,
            warn: (String) -> Unit,
            name: String,
            default: Boolean,
        ): Boolean {
            val value = propertyValue(read, name)
            return when (value) {
                // An unset property is not a malformed one, so it does not warn.
                "" -> default
                "true", "on", "1" -> true
                "false", "off", "0" -> false
                else -> default.also {
                    // The warning shows the trimmed, lower-cased value, not the raw property text.
                    warn("Ignoring $PROPERTY_PREFIX$name=$value: not on or off")
                }
            }
        }

        /**
         * Range bounds are inclusive. A non-number or out-of-range value warns and keeps the
         * default: ctx=16384 warns "not 1024-8192" and leaves 4096.
         */
        private fun numberValue(
            read: (property: String) -> String,
            warn: (String) -> Unit,
            name: String,
            range: IntRange,
            default: Int,
        ): Int {
            val value = propertyValue(read, name)
            if (value.isEmpty()) return default
            // warn returns Unit, so the .let turns the warning branch into the default value.
            return value.toIntOrNull()
                ?.takeIf { value -> value in range }
                ?: warn("Ignoring $PROPERTY_PREFIX$name=$value: not ${range.first}-${range.last}")
                    .let { default }
        }

        /**
         * Every field is read on its own. Any property left unset keeps the value from defaults
         * rather than UNPACED.
         */
        fun fromProperties(
            defaults: LoadSettings,
            read: (property: String) -> String,
            warn: (String) -> Unit,
        ): LoadSettings = LoadSettings(
            kvQ8 = when (val value = propertyValue(read, "kv")) {
                "" -> defaults.kvQ8
                "f16" -> false
                "q8_0" -> true
                else -> defaults.kvQ8.also {
                    warn("Ignoring $PROPERTY_PREFIX" +
                        "kv=$value: not f16 or q8_0")
                }
            },
            copyPaceMbPerSecond = if (propertyValue(read, "copypace") == "off") {
                // "off" is checked first because numberValue would reject it as not a number.
                // PACE_OFF is 0, below MIN_PACE, so no number can select it.
                PACE_OFF
            } else {
                // The property is read a second time here, with the same trimmed, lower-cased text
                // as above.
                numberValue(
                    read, warn, "copypace", MIN_PACE..MAX_PACE, defaults.copyPaceMbPerSecond,
                )
            },
            tiedOutputMapped = when (val value = propertyValue(read, "tiedout")) {
                "" -> defaults.tiedOutputMapped
                "repack" -> false
                "mapped" -> true
                else -> defaults.tiedOutputMapped.also {
                    warn("Ignoring $PROPERTY_PREFIX" +
                        "tiedout=$value: not repack or mapped")
                }
            },
            // Bare, no prefix: the pace hook's own property, which also accepts an "mb/s" suffix.
            preReadMbPerSecond = when (val value = propertyText(read, PRE_READ_PROPERTY)) {
                "" -> defaults.preReadMbPerSecond
                "off" -> 0
                else -> value
                    .removeSuffix("mb/s").trim()
                    .toIntOrNull()
                    ?.takeIf { mbPerSecond -> mbPerSecond in MIN_PACE..MAX_PACE }
                    ?: warn("Ignoring $PRE_READ_PROPERTY=$value: not off or $MIN_PACE-$MAX_PACE (MB/s)")
                        .let { defaults.preReadMbPerSecond }
            },
            repack = switchValue(read, warn, "repack", defaults.repack),
            mmap = switchValue(read, warn, "mmap", defaults.mmap),
            directIo = switchValue(read, warn, "directio", defaults.directIo),
            swaFull = switchValue(read, warn, "swa_full", defaults.swaFull),
            nCtx = numberValue(read, warn, "ctx", MIN_CONTEXT..MAX_CONTEXT, defaults.nCtx),
            nOutputsMax = numberValue(
                read, warn, "outputs", MIN_OUTPUTS..MAX_OUTPUTS, defaults.nOutputsMax,
            ),
            populate = switchValue(read, warn, "populate", defaults.populate),
            cold = switchValue(read, warn, "cold", defaults.cold),
            dropCopied = switchValue(read, warn, "dropcopied", defaults.dropCopied),
        )

        const val DEFAULT_CONTEXT = 4096
        const val MIN_CONTEXT = 1024
        const val MAX_CONTEXT = 8192

        /** 0 leaves n_outputs_max unset. */
        const val BATCH_OUTPUTS = 0
        /**
         * Properties accept only 1-512, so none can set outputs back to BATCH_OUTPUTS once a
         * model's defaults set it.
         */
        const val MIN_OUTPUTS = 1
        const val MAX_OUTPUTS = 512

        /** The pace, in MB/s, of the paced presets. */
        const val PACE_MB_PER_S = 120

        /** Not a pace: pacing is off. */
        const val PACE_OFF = 0

        /** Bounds, in MB/s, of a paced property value. */
        const val MIN_PACE = 10
        const val MAX_PACE = 1000

        /** The per-layer weight tensors, by name. */
        const val TIED_OUTPUT_LAYERS =
            "blk\\.[0-9]+\\.(attn_q|attn_k|attn_v|attn_output|ffn_gate|ffn_up|ffn_down|inp_gate|proj)\\.weight"

        /** Every knob at its default, no pacing. */
        val UNPACED = LoadSettings()

        /**
         * With repack off, tiedOutputMapped and dropCopied would have no effect here. Only the
         * pre-read is paced.
         */
        val LEAN = LoadSettings(
            repack = false,
            swaFull = false,
            kvQ8 = true,
            nOutputsMax = 1,
            preReadMbPerSecond = PACE_MB_PER_S,
        )

        /**
         * The copy walk pace and chunk dropping both rely on repack and mmap, which stay at their
         * default of on.
         */
        val PACED = LoadSettings(
            copyPaceMbPerSecond = PACE_MB_PER_S,
            preReadMbPerSecond = PACE_MB_PER_S,
            dropCopied = true,
        )

        /** The defaults of the Gemma models in [ModelDefaults]. */
        val FAST = LoadSettings(
            swaFull = false,
            kvQ8 = true,
            nOutputsMax = 1,
            copyPaceMbPerSecond = PACE_MB_PER_S,
            tiedOutputMapped = true,
            preReadMbPerSecond = PACE_MB_PER_S,
            dropCopied = true,
        )

        /** Prefix of the debug properties for the llama.cpp knobs. */
        const val PROPERTY_PREFIX = "debug.lansavio.llm."
        /**
         * This sits outside PROPERTY_PREFIX, so propertyValue cannot read it. changedFrom reports
         * it as "load.pace".
         */
        const val PRE_READ_PROPERTY = "debug.lansavio.load.pace"
        private val Boolean.onOff get() = if (this) "on" else "off"

        /**
         * The fields the chosen settings differ in from the defaults, by their
         * property names. Empty when the model ran its own defaults.
         */
        private fun changedFrom(defaults: LoadSettings, chosen: LoadSettings) = listOfNotNull(
            "load.pace".takeIf { chosen.preReadMbPerSecond != defaults.preReadMbPerSecond },
            "repack".takeIf { chosen.repack != defaults.repack },
            "mmap".takeIf { chosen.mmap != defaults.mmap },
            "directio".takeIf { chosen.directIo != defaults.directIo },
            "swa_full".takeIf { chosen.swaFull != defaults.swaFull },
            "kv".takeIf { chosen.kvQ8 != defaults.kvQ8 },
            "ctx".takeIf { chosen.nCtx != defaults.nCtx },
            "outputs".takeIf { chosen.nOutputsMax != defaults.nOutputsMax },
            "copypace".takeIf { chosen.copyPaceMbPerSecond != defaults.copyPaceMbPerSecond },
            "tiedout".takeIf { chosen.tiedOutputMapped != defaults.tiedOutputMapped },
            "populate".takeIf { chosen.populate != defaults.populate },
            "dropcopied".takeIf { chosen.dropCopied != defaults.dropCopied },
            "cold".takeIf { chosen.cold != defaults.cold },
        )

        /**
         * The load line: which file ran, whose defaults it resolved to, any
         * properties that changed them, and the effective knobs.
         */
        fun loadLine(
            fileName: String,
            model: ModelDefaults,
            chosen: LoadSettings,
            described: String,
        ): String {
            // The comparison is against the model's own defaults, not UNPACED. A property set to
            // the value the model already uses is not listed: ctx=4096 on a Gemma file shows no
            // override.
            val overrides = changedFrom(model.settings, chosen)
            // With no overrides only the owner shows, e.g. "Gemma 3 1B's". Otherwise the names
            // follow, as in "Gemma 3 1B's; debug properties: kv, ctx".
            val who = overrides.takeIf { it.isEmpty() }?.let { model.whose }
                ?: "${model.whose}; debug properties: ${overrides.joinToString(", ")}"
            // The 0 that means "off" for pre-read is the same value as PACE_OFF.
            return "Load settings of $fileName ($who): pre-read " +
                (if (chosen.preReadMbPerSecond == PACE_OFF) "off"
                 else "${chosen.preReadMbPerSecond} MB/s") +
                ", $described"
        }
    }
}
