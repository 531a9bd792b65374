package com.lansavio.presentation.settings

import com.lansavio.domain.settings.ModelOnPhone
import com.lansavio.domain.settings.ModelUse
import com.lansavio.domain.settings.RemoveRefusal

/** A model on the phone together with its uses and why it may not be removed. */
data class StoredModel(
    val model: ModelOnPhone,
    /** What the model is used for. */
    val uses: Set<ModelUse>,
    /** Why removal is refused, or `null` when it is not. */
    val refusal: RemoveRefusal?,
)
