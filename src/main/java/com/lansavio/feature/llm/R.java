package com.lansavio.feature.llm;

public final class R {

    private R() {
    }
}
