package com.lansavio.domain.usecase.audio

/**
 * Платформенный планировщик правил хранения аудио.
 */
interface AudioRetentionScheduler {

    /** Задаёт суточную задачу. */
    fun scheduleDaily()

    /** Снимает суточную задачу. */
    fun cancel()

    /** Немедленный прогон. */
    fun runNow()

    /** Синхронизирует планировщик с настройками: есть правило — планируем и сразу прогоняем, нет — `cancel()`. */
    fun rulesChanged(compressAfterDays: Int?, deleteAfterDays: Int?) {
        // Both rules off matches AudioRetentionRules.plan returning an empty plan.
        if (compressAfterDays == null && deleteAfterDays == null) cancel()
        else {
            // Scheduling comes first, then an immediate run, so files already past the new
            // thresholds don't wait a day.
            scheduleDaily()
            runNow()
        }
    }
}
