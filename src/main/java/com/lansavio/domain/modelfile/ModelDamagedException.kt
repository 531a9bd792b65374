/*
 * An IllegalStateException subtype whose only content is its message.
 */
package com.lansavio.domain.modelfile

class ModelDamagedException(message: String) : IllegalStateException(message)
