package com.lansavio.feature.stt.datasource

/**
 * Gestió de la prioritat del fil a nivell de sistema operatiu.
 *
 * Sempre es restaura la prioritat anterior amb [restore].
 */
interface AudioThreadPriority {
    /**
     * Eleva la prioritat del fil que executa la crida. Retorna la
     * prioritat anterior perquè el cridador pugui restaurar-la amb
     * [restore].
     */
    fun raise(): Int

    /**
     * Restaura la prioritat anterior retornada per [raise].
     */
    fun restore(previous: Int)

    /** Implementació amb `URGENT_AUDIO` (-19). */
    object UrgentAudio : AudioThreadPriority {
        override fun raise(): Int {
            // The old value is read before the raise. setThreadPriority(int) acts on the calling
            // thread, so restore must run on the thread that called raise.
            val previous = android.os.Process.getThreadPriority(
                android.os.Process.myTid(),
            )
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO,
            )
            return previous
        }

        override fun restore(previous: Int) {
            // This sets the calling thread only. Called from another thread, it changes that
            // thread instead.
            android.os.Process.setThreadPriority(previous)
        }
    }
}
