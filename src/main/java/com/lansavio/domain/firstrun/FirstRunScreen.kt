package com.lansavio.domain.firstrun

/**
 * Which first-run screen is shown.
 */
enum class FirstRunScreen { GET_READY, GETTING_READY, HOME }
