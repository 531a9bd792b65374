/*
 * Bundles an optional NotesAi, the writeNotes AiOffer and four boolean flags into one value.
 */
package com.lansavio.ui.screens

import com.lansavio.presentation.sessiondetails.AiOffer
import com.lansavio.presentation.sessiondetails.NotesAi

internal class EmptyNotes(
    val ai: NotesAi?,
    val writeNotes: AiOffer,
    val waitsForFinishing: Boolean,
    val enoughText: Boolean,
    val translation: Boolean,
    val modelComing: Boolean,
)
