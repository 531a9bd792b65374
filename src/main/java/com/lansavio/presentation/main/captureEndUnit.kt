package com.lansavio.presentation.main

/** Accepts a tick and does nothing with it. */
private suspend fun captureEndUnit(unit: Unit) = Unit
