/*
 * Lets a MainViewModel's silent-discard decision be passed around as a suspending function of
 * recording-end facts.
 */
package com.lansavio.presentation.main

/**
 * Bound reference to `MainViewModel.discardSilently`.
 */
internal class DiscardSilentlyRef(private val receiver: MainViewModel) : suspend (RecordingEnd.Facts) -> Boolean {
    override suspend fun invoke(facts: RecordingEnd.Facts): Boolean = receiver.discardSilently(facts)
}
