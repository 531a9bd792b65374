package com.lansavio.domain.model

enum class TodoCertainty { CONFIRMED, TENTATIVE }
