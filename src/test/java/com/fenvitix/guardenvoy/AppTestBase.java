package com.fenvitix.guardenvoy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvitix.stubserver.EnvoyServer;

import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts one backend replacement for all tests and points the JVM's HTTP proxy at it, as the
 * README's start command does.
 */
public abstract class AppTestBase {
    static EnvoyServer server;

    static {
        try {
            server = new EnvoyServer(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.start()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
