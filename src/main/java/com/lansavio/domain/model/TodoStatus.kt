package com.lansavio.domain.model

enum class TodoStatus { SUGGESTED, OPEN, DONE, DISMISSED, IDEA }
