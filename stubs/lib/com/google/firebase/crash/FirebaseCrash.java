/*
 * Stand-in for Firebase crash reporting, firebase-crash (package com.google.firebase.crash): the
 * service can't be had here. Only the member the app calls; it logs the message.
 */
package com.google.firebase.crash;

import org.slf4j.LoggerFactory;

public final class FirebaseCrash {

    public static void log(String message) {
        LoggerFactory.getLogger(FirebaseCrash.class).error(message);
    }
}
