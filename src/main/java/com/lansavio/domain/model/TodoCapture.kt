package com.lansavio.domain.model

enum class TodoCapture { EXPLICIT, COMMITMENT, ASKED_BY_OTHER, INFERRED }
