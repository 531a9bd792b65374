package com.lansavio.presentation.sessiondetails

/**
 * Only calls releaseModel, exactly as releaseModelMakeTextAgain does.
 */
private suspend fun SessionDetailsViewModel.releaseModelRewriteNotes() = releaseModel()
