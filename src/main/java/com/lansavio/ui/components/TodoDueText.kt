package com.lansavio.ui.components

/**
 * Due text as drawn and as spoken, plus whether it's overdue.
 */
class TodoDueText(val visible: String, val spoken: String, val overdue: Boolean)
