package com.lansavio.data.speech

import java.io.IOException

/** A speech model file whose format is not the one [OnnxMetadata] knows how to read. */
internal class MalformedModelFileException(message: String) : IOException(message)
