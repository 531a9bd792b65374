/*
 * Frees the model through releaseModel, the same call the rewrite-notes path makes.
 */
package com.lansavio.presentation.sessiondetails

internal suspend fun SessionDetailsViewModel.releaseModelMakeTextAgain() = releaseModel()
