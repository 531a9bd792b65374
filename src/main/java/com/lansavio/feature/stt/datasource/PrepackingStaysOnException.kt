/*
 * An IOException carrying only a message; no cause is attached.
 */
package com.lansavio.feature.stt.datasource

import java.io.IOException

class PrepackingStaysOnException(message: String) : IOException(message)
