package com.lansavio.domain.model

enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM,
}
