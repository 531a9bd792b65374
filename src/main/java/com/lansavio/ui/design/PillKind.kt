package com.lansavio.ui.design

/** The visual style of a pill. */
enum class PillKind {
    Filled, Outline, Quiet,

    /** Filled, as the main action. */
    Primary,

    /** A graphite plane: a second action that still reads as a button. */
    Secondary,

    /** Filled in the record red: an action that destroys. */
    Danger,

    /** Drawn and handled as a disabled pill. */
    Disabled,
}
