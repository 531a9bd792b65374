package com.lansavio.feature.stt.datasource

/**
 * How fast the decodes of a run went: each decode's real-time factor (decode time over audio time),
 * how many decodes fell behind real time ([lost]), and the CPUs the decoding thread was allowed.
 */
class DecodeSpeed {
    private val factors = mutableListOf<Double>()
    private val cpus = linkedSetOf<String>()

    @get:Synchronized
    val count: Int get() = factors.size

    /** Decodes slower than the audio they decoded. */
    @get:Synchronized
    val lost: Int get() = factors.count { it > 1.0 }

    @Synchronized
    fun record(ns: Long, samples: Int) {
        if (samples > 0) factors.add(ns / 1e9 / (samples / 16000.0))
    }

    @Synchronized
    fun noteCpus() {
        ThreadCpus.current()?.let { cpus.add(it) }
    }

    /** The median real-time factor, or null before the first decode. */
    @Synchronized
    fun median(): Double? = factors.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }

    @Synchronized
    fun cpus(): String = if (cpus.isEmpty()) "?" else cpus.joinToString("|")

    override fun toString() = "decodes=$count lost=$lost medianRtf=${median() ?: "none"}"
}
