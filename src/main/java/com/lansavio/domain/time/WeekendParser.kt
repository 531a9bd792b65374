package com.lansavio.domain.time
