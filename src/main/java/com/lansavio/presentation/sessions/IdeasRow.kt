package com.lansavio.presentation.sessions

/**
 * The session list's ideas row: how many ideas there are, and how many of them are new.
 */
data class IdeasRow(val count: Int, val newCount: Int?)
