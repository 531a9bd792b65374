package com.lansavio.presentation.main

/** Negates the given hot state. */
internal object PauseWhileHotNegation : suspend (Boolean) -> Boolean {
    /**
     * Stateless, so the single instance can serve as any suspend predicate.
     */
    override suspend fun invoke(hot: Boolean) = !hot
}
