package com.albeto.bikestore;

public final class R {
    private R() {}
}
