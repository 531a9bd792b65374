package com.lansavio.domain.usecase.todo

/** Where a todo came from, with a readable label. */
enum class TodoSource(val label: String) {
    /**
     * Labels are readable text rather than the constant names, and some contain spaces.
     */
    HOME("home"),
    LIST("list"),
    PAGE("page"),
    NOTIFICATION("notification"),
    UNDO("undo"),
    IDEAS("ideas"),
    APP("app"),
    TRANSCRIBED_AGAIN("transcribed again"),
    READ_AGAIN("read again"),
}
