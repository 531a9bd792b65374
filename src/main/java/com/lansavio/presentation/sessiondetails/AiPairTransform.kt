package com.lansavio.presentation.sessiondetails

/** Pairs the loading holder with the finishing flag. */
class AiPairTransform {
    /**
     * Both values travel together so the state changes in one update.
     */
    operator fun invoke(holder: String, finishing: Boolean): Pair<String, Boolean> = holder to finishing
}
