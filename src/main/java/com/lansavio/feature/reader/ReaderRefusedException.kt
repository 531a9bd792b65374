package com.lansavio.feature.reader

/** A reader was refused loading for the given [refusal]. */
class ReaderRefusedException(val refusal: ReaderRefusal, model: String) :
    Exception("The reader $model was not loaded: ${refusal.because}")
