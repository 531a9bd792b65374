package com.lansavio.presentation.main

// Predicate that passes once the keep-alive flag is set.
internal val keepAliveIdentity: suspend (Boolean) -> Boolean = { it }
