package com.lansavio.presentation.sessions

/** Why a sessions operation failed. */
enum class SessionsError { Load, Create, Todo }
