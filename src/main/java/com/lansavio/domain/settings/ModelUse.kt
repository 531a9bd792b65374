package com.lansavio.domain.settings

/** what a model is used for */
enum class ModelUse { RECORDING, MALAYALAM, LANGUAGE_KEY, BETTER_TRANSCRIPT, AI_NOTES, FINISHING }
