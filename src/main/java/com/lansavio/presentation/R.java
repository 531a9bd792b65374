package com.lansavio.presentation;

public final class R {

    private R() {
    }
}
