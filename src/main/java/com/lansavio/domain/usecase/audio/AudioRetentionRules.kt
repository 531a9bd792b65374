package com.lansavio.domain.usecase.audio

import com.lansavio.domain.model.AudioEncoding
import com.lansavio.domain.repository.AudioFileInfo

/**
 * Чистое решение «что сжать / стереть / уничтожить» по срезу аудиофайлов сессий. Всё —
 * функция от данных, БЕЗ ввода-вывода.
 *
 * Возраст файла считается от конца захвата: берём момент окончания последней записи в файле;
 * если его нет — `createdAt + durationMs` сессии; совсем ничего — файл не трогаем.
 */
object AudioRetentionRules {

    /** Минимальный возраст для ЛЮБОГО действия: сутки. Файл младше трогать рано, что бы ни велели настройки. */
    const val MIN_AGE_MS = 24L * 60 * 60 * 1000
    /**
     * Separate from MIN_AGE_MS, which is a floor for any action.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000

    /** Сессия как её видит правило: момент появления, длительность и «несёт ли контент». */
    data class Recording(
        val sessionId: String,
        /** Момент появления сессии; вместе с [durationMs] заменяет момент окончания, когда у файла его нет. */
        val createdAt: Long,
        /** Длительность сессии. */
        val durationMs: Long,
        /** Сессия несёт контент. Если нет — при удалении аудио уничтожается и сама запись. */
        val holdsContent: Boolean,
    )

    /** Что с этими файлами делать. */
    data class Plan(
        /** Сжать (только WAV-файлы известных сессий). */
        val compress: List<AudioFileInfo> = emptyList(),
        /** Стереть АУДИО, запись оставить. */
        val deleteAudio: List<AudioFileInfo> = emptyList(),
        /** Уничтожить запись целиком: сессия есть, но контента не несёт. */
        val deleteRecording: List<AudioFileInfo> = emptyList(),
    ) {
        val isEmpty get() = compress.isEmpty() && deleteAudio.isEmpty() && deleteRecording.isEmpty()

        /** Сколько файлов лишится аудио. */
        val audioDeleted get() = deleteAudio.size + deleteRecording.size
    }

    /**
     * @param compressAfterDays `null` — не сжимать; иначе — сжимать файлы старше стольких суток.
     * @param deleteAfterDays   `null` — не удалять; иначе — удалять аудио файлов старше стольких суток.
     * @param inUse сессии, чьи файлы сейчас трогать нельзя.
     */
    fun plan(
        files: List<AudioFileInfo>,
        sessions: Collection<Recording>,
        now: Long,
        compressAfterDays: Int?,
        deleteAfterDays: Int?,
        inUse: Set<String>,
    ): Plan {
        // With both rules off, files are not scanned at all and the plan is empty.
        if (compressAfterDays == null && deleteAfterDays == null) return Plan()
        val byId = sessions.associateBy { it.sessionId }
        val compress = mutableListOf<AudioFileInfo>()
        val deleteAudio = mutableListOf<AudioFileInfo>()
        val deleteRecording = mutableListOf<AudioFileInfo>()
        for (file in files) {
            // Kept files and sessions in use are skipped before any age check.
            if (file.kept || file.sessionId in inUse) continue
            val owner = byId[file.sessionId]
            // Example: createdAt 1,000 and durationMs 500 give an end of 1,500 when the file has
            // no capture end. With neither, the file is left alone.
            val endedAt = file.lastCaptureEndMs ?: owner?.let { it.createdAt + it.durationMs } ?: continue
            val age = now - endedAt
            // Applies even when a rule is 0 days, so nothing younger than a day is touched.
            if (age < MIN_AGE_MS) continue
            // Int days times Long DAY_MS is Long: 30 days gives 2,592,000,000 ms without overflow.
            // Deletion is checked first, and continue keeps a file out of the compress list.
            if (deleteAfterDays != null && age >= deleteAfterDays * DAY_MS) {
                // Сессия есть, но контента не несёт → уничтожаем запись целиком; иначе стираем только аудио.
                if (owner != null && !owner.holdsContent) deleteRecording.add(file)
                else deleteAudio.add(file)
                continue
            }
            // Files whose session is unknown can be deleted but never compressed.
            if (compressAfterDays != null && age >= compressAfterDays * DAY_MS &&
                owner != null && file.encoding == AudioEncoding.WAV
            ) {
                compress.add(file)
            }
        }
        return Plan(compress, deleteAudio, deleteRecording)
    }
}
