package com.dramenex.koc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/**
 * Lets the app's AsyncTasks and HTTP calls finish: runs the main looper until the condition gives
 * a value, for up to 10 s.
 */
public final class Await {
    private Await() {
    }

    public static <T> T until(Supplier<T> condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("nothing happened within 10 s");
    }
}
