/*
 * Moves the Robolectric main looper forward in small steps while real time passes, so replies from
 * background threads arrive between steps.
 */
package com.zenradex.app;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper as a device would: its clock advances while the network answers on other threads. */
public final class MainLooper {

    private MainLooper() {
    }

    /** Runs until {@code until} holds (null: never) or the time is up; returns whether it held. */
    public static boolean runFor(long millis, BooleanSupplier until) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            // Ten milliseconds of looper time for each five of sleep: the looper clock runs up to
            // twice as fast.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (until != null && until.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        // At the deadline a plain wait returns true, an unmet condition false.
        return until == null;
    }
}
