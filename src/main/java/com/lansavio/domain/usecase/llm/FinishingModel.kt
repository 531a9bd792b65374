package com.lansavio.domain.usecase.llm

/** How finishing chose the model its notes are drafted with. */
sealed interface FinishingModel {
    data object Live : FinishingModel
    data object Switched : FinishingModel
    /**
     * Holds the failure that made finishing fall back.
     */
    data class FellBack(val cause: Throwable) : FinishingModel
}
