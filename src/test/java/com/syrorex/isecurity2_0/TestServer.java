package com.syrorex.isecurity2_0;

import standin.StandIn;

/** Starts the stand-in server of isec2api.properties once per test JVM, before ClientEnv is used. */
public final class TestServer {
    private static StandIn server;

    /**
     * The synchronized null check lets every test class call this, and the server still starts
     * only once.
     */
    public static synchronized void start() throws Exception {
        if (server == null) {
            server = new StandIn("isec2api").start();
        }
    }

    /**
     * No instances. Only start is used.
     */
    private TestServer() {
    }
}
