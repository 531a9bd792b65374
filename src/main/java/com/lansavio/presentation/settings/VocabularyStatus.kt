/*
 * Four states a vocabulary download can be in; only Failed carries a reason.
 */
package com.lansavio.presentation.settings

import com.lansavio.domain.model.DownloadFailure

sealed interface VocabularyStatus {
    data object Missing : VocabularyStatus
    data object Downloading : VocabularyStatus
    data object OnPhone : VocabularyStatus

    data class Failed(val reason: DownloadFailure) : VocabularyStatus
}
