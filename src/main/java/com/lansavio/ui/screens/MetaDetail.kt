package com.lansavio.ui.screens

import com.lansavio.domain.finish.FinishingStatus

/** One line of secondary metadata. */
sealed interface MetaDetail {
    /** A category, by name. */
    data class Category(val name: String) : MetaDetail

    /** A finishing status. */
    data class Finishing(val status: FinishingStatus) : MetaDetail

    /** Marks that there are no notes. */
    data object NoNotes : MetaDetail
}
