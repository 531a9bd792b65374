package com.lansavio.reader;

public final class R {
    private R() {}
}
