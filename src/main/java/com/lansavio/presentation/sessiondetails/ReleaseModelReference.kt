package com.lansavio.presentation.sessiondetails

/** Reference to the view model's releaseModel. */
class ReleaseModelReference(private val viewModel: SessionDetailsViewModel) {
    /**
     * Each call runs releaseModel and returns its result unchanged.
     */
    suspend operator fun invoke() = viewModel.releaseModel()
}
