package com.lansavio.feature.reader

/**
 * What ORT packs into its own buffers while a session loads.
 */
enum class Prepacking(val key: String) {
    /**
     * The key is what parse matches after prepack=, so keys must stay distinct.
     */
    SESSION("session"),
    ALL("all"),
    OFF("off"),
}
