package com.albeto.apphost;

public final class R {
    private R() {}
}
