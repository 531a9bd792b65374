package com.lansavio.presentation.sessiondetails

/** The whole page's failures — loading, editing, sharing, and the AI actions. */
enum class DetailsError {
    Missing,
    Load,
    Rename,
    Delete,
    Segment,
    Insight,
    NoModel,
    ModelFailed,
    TooShort,
    RewriteFailed,
    /**
     * AiBusy also exists in AudioError; the two enums are separate types.
     */
    AiBusy,
    FindFailed,
    ChangeType,
    ChangeLanguage,
    Todo,
    Save,
    Share,
    Copy,
}
