package com.albeto.videohost;

public final class R {
    private R() {}
}
