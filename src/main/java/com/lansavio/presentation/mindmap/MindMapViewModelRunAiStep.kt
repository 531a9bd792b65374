package com.lansavio.presentation.mindmap

/** Step that hands [giveWay] to [beforeLoad] before a model is loaded. */
internal fun runAiStep(beforeLoad: suspend (MapYield) -> Unit, giveWay: MapYield): suspend () -> Unit = {
    beforeLoad(giveWay)
}
