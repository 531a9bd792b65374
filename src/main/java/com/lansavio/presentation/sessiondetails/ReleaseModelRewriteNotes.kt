/*
 * Frees the model through releaseModel, the same call the text-again path makes.
 */
package com.lansavio.presentation.sessiondetails

internal suspend fun SessionDetailsViewModel.releaseModelRewriteNotes() = releaseModel()
