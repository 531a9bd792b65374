package com.lansavio.domain.model

/**
 * 레코딩 파이프라인 단계.
 */
enum class CaptureState {
    /**
     * An exhaustive when over this enum must handle all four stages.
     */
    IDLE,
    OPENING,
    LISTENING,
    TRANSCRIBING,
}
