/*
 * Exposes the view model's live-model release as a no-argument suspending function value.
 */
package com.lansavio.presentation.main

/**
 * Bound reference to `MainViewModel.freeLiveModel`.
 */
internal class FreeLiveModelRef(private val receiver: MainViewModel) : suspend () -> Unit {
    override suspend fun invoke() = receiver.freeLiveModel()
}
