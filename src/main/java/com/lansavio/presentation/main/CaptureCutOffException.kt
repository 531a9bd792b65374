package com.lansavio.presentation.main

/** The mic capture was cut off mid-session; carries a message describing it. */
class CaptureCutOffException(
    message: String,
) : Exception(message)
