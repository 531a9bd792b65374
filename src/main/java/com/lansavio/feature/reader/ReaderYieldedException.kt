package com.lansavio.feature.reader

/**
 * The reader stopped for a capture that opened. Distinct from "there is no reader"
 * ([com.lansavio.domain.repository.ReaderNotLoadedException]).
 */
class ReaderYieldedException(model: String) :
    Exception("The reader $model stopped for a capture that opened")
