package com.lansavio.data.monitor

/** One reading of system and process memory, plus memory pressure. */
data class MemoryReading(
    /** MemAvailable, in MB. */
    val memAvailableMb: Long?,
    /** Our anonymous RSS, in MB. */
    val rssAnonMb: Long?,
    /** Our file-backed RSS, in MB. */
    val rssFileMb: Long?,
    /** PSI, /proc/pressure/memory "some"/"full" avg10. */
    val psiSomeAvg10: String?,
    val psiFullAvg10: String?,
) {
    /** Whether either PSI value could be read. */
    internal val psiReadable get() = psiSomeAvg10 != null || psiFullAvg10 != null
}
