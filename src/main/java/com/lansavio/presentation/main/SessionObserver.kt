/*
 * Feeds each emission of the session with this id to a SessionCollector.
 */
package com.lansavio.presentation.main

internal class SessionObserver(private val viewModel: MainViewModel, private val id: String) {
    suspend operator fun invoke() {
        viewModel.transcriptionRepository.getSession(id).collect(SessionCollector(viewModel))
    }
}
