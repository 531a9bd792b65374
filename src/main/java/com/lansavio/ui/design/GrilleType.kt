package com.lansavio.ui.design

import androidx.compose.ui.text.TextStyle

/**
 * Grille typography scale.
 *
 * Two families:
 *  - display (Doto): the dot-matrix numerals and the wordmark, with tabular figures for numerals.
 *  - text (Space Grotesk): titles, headings, transcript, body copy, labels and captions.
 */
data class GrilleType(
    // Display: Doto
    /** The main timer numeral. */
    val timer: TextStyle,
    /** The compact timer numeral. */
    val timerCompact: TextStyle,
    /** A large display numeral. */
    val displayNumber: TextStyle,
    /** A small list-row numeral. */
    val listNumber: TextStyle,
    /** The wordmark. */
    val wordmark: TextStyle,
    // Headings: Space Grotesk
    /** Screen title. */
    val title: TextStyle,
    /** Section heading. */
    val heading: TextStyle,
    /** Transcript text. */
    val transcript: TextStyle,
    // Reading copy: Space Grotesk
    /** Standard body copy. */
    val body: TextStyle,
    // Metadata: Space Grotesk
    /** Field labels. */
    val label: TextStyle,
    /** Smallest text: secondary meta. */
    val caption: TextStyle,
)
