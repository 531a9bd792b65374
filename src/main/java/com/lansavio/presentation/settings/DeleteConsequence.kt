/*
 * Enumerates three fixed constants, with no data or logic attached to them.
 */
package com.lansavio.presentation.settings

enum class DeleteConsequence {
    NONE,
    MALAYALAM_IN_ENGLISH_OR_GERMAN,
    NO_NOTES,
}
