package com.lansavio.domain.usecase.llm

import com.lansavio.domain.language.LanguageDetector
import kotlin.math.ceil

/**
 * Character budgets for text sent to a model. Malayalam text gets a smaller share of the same budget.
 */
object TextBudget {

    /** Share of a character budget a Malayalam text may use; its cost is its length divided by it. */
    const val MALAYALAM_SHARE: Double = 0.6

    /** Characters of [text] allowed under [cap]. */
    fun chars(cap: Int, text: String): Int =
        if (LanguageDetector.isMalayalam(text)) (cap * MALAYALAM_SHARE).toInt() else cap

    /** What [text] costs in budget characters. */
    fun cost(text: String): Int =
        if (LanguageDetector.isMalayalam(text)) ceil(text.length / MALAYALAM_SHARE).toInt() else text.length
}
