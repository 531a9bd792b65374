package com.lansavio.ui.screens

/** A status line as a string resource, with an optional percent. */
data class StatusRes(val id: Int, val percent: Int? = null)
