package com.lansavio.presentation.main

/** A Life Log note as the recorder shows it: what was heard about, the note, and when. */
data class LifeLogCue(
    val question: String?,
    val answer: String,
    val timeStamp: String,
)
