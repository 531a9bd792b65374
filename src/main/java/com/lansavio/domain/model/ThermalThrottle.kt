package com.lansavio.domain.model

/** How hard the phone's heat lets the language model work. */
sealed interface ThermalThrottle {
    data object Normal : ThermalThrottle
    /** The model runs slower; [factor] scales its pace (below 1). */
    data class Reduced(val factor: Float) : ThermalThrottle
}
