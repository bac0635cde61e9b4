/*
 * Stand-in for Google Play services, play-services-base (package com.google.android.gms.common.api):
 * no Maven registry that this build can reach serves it. Only the members the app calls.
 */
package com.google.android.gms.common.api;

/**
 * Names an API that a {@link GoogleApiClient} is built with.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
