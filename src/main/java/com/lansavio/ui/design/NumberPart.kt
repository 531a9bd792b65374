package com.lansavio.ui.design

/** The kind of character within a number. */
private enum class NumberPart { Digit, Colon, Other }
