package com.lansavio.domain.usecase.finish

/**
 * Steps of finishing a recording.
 */
enum class FinishStep {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes both.
     */
    Transcript,

    Lines,

    Reading,

    Notes,

    Name,

    Todos,

    Map,
}
