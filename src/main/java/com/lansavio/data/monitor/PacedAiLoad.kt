/*
 * Declares a paced WeightCopy and a pre-read wrapped around nativeLoad.
 */
package com.lansavio.data.monitor

interface PacedAiLoad {

    fun weightCopy(mbPerSecond: Int): WeightCopy


    suspend fun aroundNativeLoad(readIn: List<LongRange>, preReadMbPerSecond: Int, nativeLoad: suspend () -> Unit)
}
