package com.lansavio.presentation.main

/**
 * Stays awake while either source still asks for it.
 */
private infix fun Boolean.keepAlive(wakeJob: Boolean): Boolean = this || wakeJob
