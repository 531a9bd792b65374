/*
 * Exposes the view model's releaseModel call as an invocable suspend function value.
 */
package com.lansavio.presentation.sessiondetails

internal class FindTodosAgainReleaseModel(
    private val viewModel: SessionDetailsViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() = viewModel.releaseModel()
}
