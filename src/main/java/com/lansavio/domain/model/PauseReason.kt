package com.lansavio.domain.model

/** Why a recording is currently paused (if at all). */
enum class PauseReason {
    USER,
    RECORDING,
    NO_NETWORK,
    WIFI_ONLY,
    BLOCKED,
    NOT_ENOUGH_STORAGE,
    SERVER
}
