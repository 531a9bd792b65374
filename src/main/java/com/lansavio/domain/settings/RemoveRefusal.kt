package com.lansavio.domain.settings

/** why a model cannot be taken away right now */
enum class RemoveRefusal { NEEDED_TO_RECORD, IN_USE_NOW }
