package com.lansavio.domain.model

/**
 * Where a recording's transcript goes — the home "at" control.
 *
 * `Category.category.mode` carries how that category's recording captures and drives insights.
 */
sealed interface RecordTarget {
    /**
     * Only this variant carries a category, so Translate and VoiceNote requests have a null
     * categoryId.
     */
    data class Category(val category: RecordingCategory) : RecordTarget
    data object Translate : RecordTarget
    data object VoiceNote : RecordTarget

    companion object {
        /** The target Home opens on, from the stored home category. */
        fun of(settings: AppSettings, categories: List<RecordingCategory>): RecordTarget =
            RecordTargets.resolve(settings.homeCategoryId, categories)
    }
}
