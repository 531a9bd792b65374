package com.lansavio.data.monitor

/**
 * Told how far the loading of a model's weights has got, so the copy can be
 * paced and reported.
 */
interface WeightCopy {
    /**
     * Called before a tensor with the [doneBytes] loaded so far. Returns
     * false once the pace gave up waiting for memory and the loading should
     * stop.
     */
    fun beforeTensor(doneBytes: Long): Boolean

    /** Called when the loading is over. */
    fun ended()
}
