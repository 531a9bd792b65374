package com.lansavio.domain.repository

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The sampling the AI is running with, carried in the coroutine context.
 */
class AiSampling(val sampling: Sampling) : AbstractCoroutineContextElement(Key) {

    /**
     * The companion doubles as the context key, so coroutineContext[AiSampling] finds this
     * element.
     */
    companion object Key : CoroutineContext.Key<AiSampling>

    // Describes the sampling itself rather than this object's identity.
    override fun toString(): String = "AiSampling(${sampling.describe()})"
}
