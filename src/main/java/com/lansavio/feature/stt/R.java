package com.lansavio.feature.stt;

public final class R {

    private R() {
    }
}
