package com.lansavio.feature.reader;

public final class R {

    private R() {
    }
}
