package com.lansavio.domain.model

/**
 * Resolving RECORD's last active target:
 *  - a `@category` remembers THAT category;
 *  - `#translate` is a mode and remembers the mode;
 *  - a voice note has no state and resolves to "no category".
 */
object RecordTargets {
    /** Home id that selects [RecordTarget.Translate]. */
    const val TRANSLATE_ID = "translate"
    const val DEFAULT_ID = "voice-note"
    const val LIFE_LOG_ID = "life-log"
    const val LIFE_LOG_NAME = "life log"
    const val LIFE_LOG_TARGET_LANGUAGE = "en"

    /**
     * The name check trims and ignores case, so " Life Log " counts as life log even under another
     * id.
     */
    fun isLifeLog(categoryId: String?, categoryName: String? = null): Boolean =
        categoryId == LIFE_LOG_ID || categoryName?.trim()?.equals(LIFE_LOG_NAME, ignoreCase = true) == true

    /**
     * An unknown or stale id falls back to the first category. VoiceNote comes only from an empty
     * list, so resolving DEFAULT_ID still picks a category whenever one exists.
     */
    fun resolve(homeCategoryId: String, categories: List<RecordingCategory>): RecordTarget =
        when {
            homeCategoryId == TRANSLATE_ID -> RecordTarget.Translate
            else -> (categories.find { it.id == homeCategoryId } ?: categories.firstOrNull())
                ?.let(RecordTarget::Category)
                ?: RecordTarget.VoiceNote
        }

    /**
     * VoiceNote keeps no state, so it has no id to remember.
     */
    fun idOf(target: RecordTarget): String? = when (target) {
        is RecordTarget.Category -> target.category.id
        RecordTarget.Translate -> TRANSLATE_ID
        RecordTarget.VoiceNote -> null
    }
}
