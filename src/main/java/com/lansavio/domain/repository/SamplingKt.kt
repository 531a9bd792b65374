@file:JvmName("SamplingKt")

package com.lansavio.domain.repository

import kotlin.coroutines.coroutineContext

/**
 * The sampling in force for the calling request: set by an [AiSampling] element in the
 * coroutine context, else the default.
 */
suspend fun currentSampling(): Sampling =
    coroutineContext[AiSampling]?.sampling ?: Sampling.DEFAULT
