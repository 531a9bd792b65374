package com.lansavio.domain.model

enum class TodoKind { TASK, APPOINTMENT }
