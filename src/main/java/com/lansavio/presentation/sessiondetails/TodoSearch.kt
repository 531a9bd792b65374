package com.lansavio.presentation.sessiondetails

/** State of a running todo search; [stopping] is set while it is being stopped. */
data class TodoSearch(val stopping: Boolean = false)
